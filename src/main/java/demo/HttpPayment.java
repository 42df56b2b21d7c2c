/*
 * Fetches WeChat prepay data on a background pool: log in for a token, then POST a fixed amount
 * with the device ID to the prepay endpoint and give the response's data object, as JSON text, to
 * the PaymentCallback. A fresh token is fetched on each call. A static listener can also be set
 * and fed a payment result string through handlePaymentResult.
 */
package demo;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPayment {
    // 配置参数
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Cached pool, so concurrent payments each get their own thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    // 服务器地址：系统属性 vipserver.url
    private static final String BASE_URL = System.getProperty("vipserver.url", "https://api.vipserver.example");

    // 定义回调接口
    public interface PaymentCallback {
        void onSuccess(String prepayData);
        void onError(Exception e);
    }

    /**
     * Returns at once; the callback runs on a pool thread. Any exception from login, prepay or
     * onSuccess goes to onError, and a null callback drops the result.
     */
    public static void executePayment(String androidId, PaymentCallback callback) {
        executor.execute(() -> {
            try {
                String token = fetchWeChatToken();
                String prepayData = fetchPrepayId(token, androidId);
                if (callback != null) {
                    callback.onSuccess(prepayData);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    // 步骤1：获取访问令牌
    private static String fetchWeChatToken() throws IOException, JSONException {
        String loginUrl = BASE_URL + "/user/login";
        String loginPayload = "{\"openid\": \"YOUR_OPENID\"," +
                "\"password\": \"YOUR_PASSWORD\"}";

        Request request = new Request.Builder()
                .url(loginUrl)
                .post(RequestBody.create(loginPayload, JSON))
                .build();

        // The response closes when the block ends; a non-2xx status becomes an IOException with
        // the code.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("登录失败: " + response.code());
            }

            String responseBody = response.body().string();
            JSONObject jsonResponse = new JSONObject(responseBody);

            // Expects data.info.token; any missing level throws JSONException and fails the
            // payment.
            return jsonResponse.getJSONObject("data")
                    .getJSONObject("info")
                    .getString("token");
        }
    }

    // 步骤2：获取预支付数据（携带Token）
    private static String fetchPrepayId(String token, String androidId) throws IOException, JSONException {
        String prepayUrl = BASE_URL + "/wxpay/get_prepayid";
        JSONObject payload = new JSONObject();
        // The amount is always 100 here; description carries the device ID, and String.valueOf
        // turns a null ID into the text "null".
        payload.put("amount", 100);
        payload.put("description", String.valueOf(androidId));
        String jsonPayload = payload.toString();

        Request request = new Request.Builder()
                .url(prepayUrl)
                .post(RequestBody.create(jsonPayload, JSON))
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // Same closing and status rule as the login step, with its own message.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("预支付失败: " + response.code());
            }
            String responseBody = response.body().string();
            JSONObject jsonResponse = new JSONObject(responseBody);
            // Only data goes back; HandleMessageUtils reads Info from it.
            return jsonResponse.getJSONObject("data").toString();
        }
    }

    // 处理结果回调
    private static void handleSuccess(String prepayData) throws JSONException {
        JSONObject jsonResponse = new JSONObject(prepayData);
        // Parses Info and prints it; each getString throws JSONException if its key is absent.
        JSONObject Info = jsonResponse.getJSONObject("Info");

        String prepayId = Info.getString("prepay_id");
        String mchid = Info.getString("mchid");
        String nonceStr = Info.getString("nonce_str");
        String timestamp = Info.getString("timestamp");
        String signature = Info.getString("signature");
        String appId = Info.getString("app_id");

        System.out.println("获取预支付数据成功: " + Info);
    }

    private static void handleError(Exception e) {
        System.err.println("获取预支付数据失败: " + e.getMessage());
        e.printStackTrace();
    }

    // 关闭资源
    public static void shutdown() {
        // Afterwards executePayment throws RejectedExecutionException; queued payments still run.
        executor.shutdown();
    }

    /** 以下为回调支付结果 */
    public interface PaymentResultCallback {
        void onResult(String jsonStr);
    }

    // 获取支付结果
    private static PaymentResultCallback resultCallback;

    public static void setResultCallback(PaymentResultCallback callback) {
        resultCallback = callback;
    }

    // 实际回调入口
    public static void handlePaymentResult(final String jsonStr) {
        // Called on the caller's thread; with no listener the result is dropped.
        if (resultCallback != null) {
            resultCallback.onResult(jsonStr);
        }
    }
}
