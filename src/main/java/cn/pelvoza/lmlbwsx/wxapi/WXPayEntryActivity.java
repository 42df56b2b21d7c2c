/*
 * Receives WeChat's callback after a payment: the IWXAPI built in onCreate passes the launching
 * intent, and any intent delivered later through onNewIntent, to onReq and onResp. Only pay
 * responses are acted on; their error code, message and transaction go into a JSON string for
 * HttpPayment.handlePaymentResult, and then the activity closes.
 */
package cn.pelvoza.lmlbwsx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import demo.HttpPayment;

/**
 * @Description: 微信支付回调
 * @Package: cn.pelvoza.lmlbwsx.wxapi
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent, the same one handleIntent then
        // parses.
        setIntent(intent);
        api.handleIntent(intent,this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Other response types are ignored and leave the activity open.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            JSONObject json = new JSONObject();
            try {
                json.put("code", baseResp.errCode);
                json.put("msg", baseResp.errStr);
                json.put("transaction", baseResp.transaction);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached even when a put failed, so the JSON may then lack some fields.
            HttpPayment.handlePaymentResult(json.toString());
            finish();
        }
    }
}
