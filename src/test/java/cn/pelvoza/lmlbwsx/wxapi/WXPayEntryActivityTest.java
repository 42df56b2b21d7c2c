/*
 * Calls WXPayEntryActivity's onResp by hand with a login reply and then a pay reply, and collects
 * what HttpPayment's result callback receives. The pay reply's error code, message and transaction
 * should arrive as JSON text under code, msg and transaction, and the activity should finish. The
 * login reply should pass nothing on and leave the activity open.
 */
package cn.pelvoza.lmlbwsx.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import demo.HttpPayment;

/** WeChat's pay reply reaches HttpPayment's result callback. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
	@Test
	public void payReplyIsHandedOnAndClosesOtherRepliesAreNot() throws Exception {
		List<String> results = new ArrayList<>();
		HttpPayment.setResultCallback(results::add);
		WXPayEntryActivity activity = Robolectric.setupActivity(WXPayEntryActivity.class);

		activity.onResp(new SendAuth.Resp());
		assertTrue(results.isEmpty());
		assertFalse(activity.isFinishing());

		PayResp resp = new PayResp();
		resp.errCode = -2;
		resp.errStr = "cancel";
		resp.transaction = "t-1";
		activity.onResp(resp);
		JSONObject result = new JSONObject(results.get(0));
		assertEquals(-2, result.getInt("code"));
		assertEquals("cancel", result.getString("msg"));
		assertEquals("t-1", result.getString("transaction"));
		assertTrue(activity.isFinishing());
	}
}
