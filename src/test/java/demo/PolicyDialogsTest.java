package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** BtnZhengCe and BtnVipContact, and the policy helpers they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PolicyDialogsTest {
	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	/**
	 * Only the newest dialog is read, so each check must follow the call that opened it.
	 */
	private String shownUrl() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl();
	}

	private String asset(String name) throws Exception {
		try (InputStream in = activity.getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void policyButtonsShowTheLocalPages() throws Exception {
		HandleMessageUtils.handleAsyncMessage("BtnZhengCe", "{}", result -> { });
		assertEquals("file:///android_asset/privacy_policy.html", shownUrl());
		assertTrue(asset("privacy_policy.html").contains("隐私政策"));

		HandleMessageUtils.handleAsyncMessage("BtnVipContact", "{}", result -> { });
		assertEquals("file:///android_asset/vip_policy.html", shownUrl());
		assertTrue(asset("vip_policy.html").contains("会员协议"));
	}

	@Test
	public void onlinePolicyUrlGetsADefaultOrAScheme() {
		PrivacyPolicyHelper.showPrivacyPolicy(activity, false, "");
		// With false and an empty address the default online page is expected.
		assertEquals("https://www.policy-host.example/lblmwsx_policy.html", shownUrl());
		VipPolicyHelper.showPrivacyPolicy(activity, false, "www.x.example/p.html");
		assertEquals("https://www.x.example/p.html", shownUrl());
	}

	@Test
	public void clickableTextOpensTheLocalPageFromTheFirstMatch() {
		SpannableString text = PrivacyPolicyHelper.createClickableText(activity, "读《政策》与《政策》", "《政策》");
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, spans.length);
		// In 读《政策》与《政策》 the first 《政策》 starts at index 1. The second, at index 6, gets no span.
		assertEquals(1, text.getSpanStart(spans[0]));
		spans[0].onClick(null);
		assertEquals("file:///android_asset/privacy_policy.html", shownUrl());
	}
}
