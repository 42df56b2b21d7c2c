/*
 * Runs the game's server-backed messages against a local VipServer on the port in the
 * vipserver.url system property, reading each answer from a queue. An anonymous subclass wraps the
 * server's answer to record each request body with its path, except sign-in. It also reports VIP
 * for numbers the test puts in paid. Each test starts its own server and activity, and the server
 * is stopped afterwards.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vipserver.VipServer;

/** The game's messages that ask the VIP/payment server, against the stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private final BlockingQueue<JSONObject> asked = new LinkedBlockingQueue<>();
	// Marking a number paid is the tests' own doing: the stand-in answers unpaid.
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	private Application app;
	private VipServer server;

	@Before
	public void start() throws Exception {
		server = new VipServer(URI.create(System.getProperty("vipserver.url")).getPort()) {
			@Override
			protected JSONObject answer(String path, JSONObject body) throws JSONException {
				JSONObject data = super.answer(path, body);
				// The body is copied through its text before path is added, so the object the
				// server goes on using is unchanged.
				if (!path.equals("/user/login")) asked.add(new JSONObject(body.toString()).put("path", path));
				if (path.equals("/wxpay/getVipInfo") && paid.contains(body.getString("prepay_id"))) {
					// Only getVipInfo answers for a prepay_id in paid are changed; all others say
					// isVIP 0.
					data.getJSONObject("Info").put("isVIP", "1");
				}
				return data;
			}
		};
		server.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void stop() {
		server.stop();
	}

	private JSONObject send(String action, String json) throws Exception {
		HandleMessageUtils.handleAsyncMessage(action, json, answers::add);
		String answer = answers.poll(10, TimeUnit.SECONDS);
		return answer == null ? null : new JSONObject(answer);
	}

	@Test
	public void saveTradeNoAsksAboutTheLaunchNumberAndStoresAPaidOne() throws Exception {
		JSONObject info = send("save_trade_no", "{\"out_trade_no\":\"B123\"}");
		// For out_trade_no B123, the server is expected to be asked about A-123.
		assertEquals("A-123", asked.take().getString("prepay_id"));
		assertEquals("0", info.getString("isVIP"));
		assertEquals("frb_0421", info.getString("defaultScence"));
		assertFalse(info.has("isOldUser"));
		assertFalse(info.has("sysOS"));

		paid.add("A-123");
		// With A-123 paid and sys.tencent.init set to 1, the answer should add isOldUser 1, sysOS
		// 2 and out_trade_no 123, and A-123 should be stored as vipnum.
		ShadowSystemProperties.override("sys.tencent.init", "1");
		info = send("save_trade_no", "{\"out_trade_no\":\"B123\"}");
		assertEquals("1", info.getString("isOldUser"));
		assertEquals("123", info.getString("out_trade_no"));
		assertEquals("2", info.getString("sysOS"));
		assertEquals("A-123", new JsonDataManager(app).getConfig().getValue("vipnum"));
	}

	@Test
	public void rusTradeNoAsksAboutTheStoredNumber() throws Exception {
		send("Rus_trade_no", "{\"out_trade_no\":\"B1\"}");
		// With nothing stored, Rus_trade_no is expected to ask about abcde. Once vipnum is A-77,
		// get_trade_no asks about A-77 instead.
		assertEquals("abcde", asked.take().getString("prepay_id"));

		new JsonDataManager(app).updateKeyValue("vipnum", "A-77");
		assertEquals("0", send("get_trade_no", "{\"out_trade_no\":\"B1\"}").getString("isVIP"));
		assertEquals("A-77", asked.take().getString("prepay_id"));
	}

	@Test
	public void wxPayGetsAnOrderAndStopsWithoutWeChat() throws Exception {
		HandleMessageUtils.handleAsyncMessage("wxPay", "{\"out_trade_no\":\"B1\"}", answers::add);
		JSONObject prepay = asked.poll(10, TimeUnit.SECONDS);
		assertEquals("/wxpay/get_prepayid", prepay.getString("path"));
		// The order request should carry amount 100 and the device's ANDROID_ID as its
		// description.
		assertEquals(100, prepay.getInt("amount"));
		assertEquals(String.valueOf(android.provider.Settings.Secure.getString(app.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID)), prepay.getString("description"));
		// WeChat is not installed here, so no answer comes and the not-installed message is
		// logged. Nothing beyond the prepay call reaches the server.
		assertNull(answers.poll(1, TimeUnit.SECONDS));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "未安装微信".equals(l.msg)));
		assertTrue(asked.isEmpty());
	}

	@Test
	public void qrCodeAndUpdateVipInfoAnswerTheServersInfo() throws Exception {
		JSONObject qr = send("get_qrcode_info", "{}");
		// The server builds code_url from the order number, so the two must match at the end.
		assertTrue(qr.getString("code_url").endsWith(qr.getString("out_trade_no")));

		JSONObject saved = send("update_vip_info", "{\"tz_flag\":\"1\",\"out_trade_no\":\"A-9\"}");
		assertEquals("A-9", saved.getString("out_trade_no"));
		assertEquals("1", saved.getString("tz_flag"));
	}

	@Test
	public void withTheServerStoppedTheErrorIsLoggedAndNoAnswerComes() throws Exception {
		server.stop();
		HandleMessageUtils.handleAsyncMessage("save_trade_no", "{\"out_trade_no\":\"B123\"}", answers::add);
		// Polls up to 100 times at 100 ms, about ten seconds in all, because the error may be
		// logged only after handleAsyncMessage has returned.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("save_trade_no-98:").isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, ShadowLog.getLogsForTag("save_trade_no-98:").size());
		assertNull(answers.poll(1, TimeUnit.SECONDS));
	}
}
