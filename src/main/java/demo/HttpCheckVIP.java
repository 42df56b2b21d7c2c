/*
 * Runs a VIP lookup on a background pool: log in for a token, POST the given JSON to the VIP info
 * endpoint with it, and hand the response's data object as JSON text to the caller's PCallback.
 * Every call logs in again, so no token is kept. A separate listener can be set and fed a result
 * string through handlePaymentResult.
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

public class HttpCheckVIP {
    // 配置参数
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Cached pool: each check reuses an idle thread or starts one, so checks run in parallel.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    // 服务器地址：系统属性 vipserver.url
    private static final String BASE_URL = System.getProperty("vipserver.url", "https://api.vipserver.example");

    // 定义回调接口
    public interface PCallback {
        void onSuccess(String result) throws JSONException;
        void onError(Exception e);
    }

    /**
     * Returns at once. Any exception from either request or from onSuccess itself goes to onError;
     * a null callback drops the result.
     */
    public static void executeCheck(String jsonPayload, PCallback callback) {
        executor.execute(() -> {
            try {
                String token = fetchMyToken();
                String responseData = fetchChecked(token, jsonPayload);
                if (callback != null) {
                    callback.onSuccess(responseData);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    // 步骤1：获取访问令牌
    private static String fetchMyToken() throws IOException, JSONException {
        String loginUrl = BASE_URL + "/user/login";
        String loginPayload = "{\"openid\": \"YOUR_OPENID\"," +
                "\"password\": \"YOUR_PASSWORD\"}";

        Request request = new Request.Builder()
                .url(loginUrl)
                .post(RequestBody.create(loginPayload, JSON))
                .build();

        // try-with-resources closes the response after its body is read; a non-2xx status throws
        // IOException carrying the code.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("fetchMyToken失败: " + response.code());
            }

            String responseBody = response.body().string();
            JSONObject jsonResponse = new JSONObject(responseBody);

            // The token must sit at data.info.token; a missing level throws JSONException.
            return jsonResponse.getJSONObject("data")
                    .getJSONObject("info")
                    .getString("token");
        }
    }

    // 步骤2：查询VIP信息
    private static String fetchChecked(String token, String jsonPayload) throws IOException, JSONException {
        String requestUrl = BASE_URL + "/wxpay/getVipInfo";

        Request request = new Request.Builder()
                .url(requestUrl)
                .post(RequestBody.create(jsonPayload, JSON))
                .addHeader("Authorization", "Bearer " + token)
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("fetchChecked失败: " + response.code());
            }
            String responseBody = response.body().string();
            JSONObject jsonResponse = new JSONObject(responseBody);
            // Only the data object is passed on; callers read Info inside it.
            return jsonResponse.getJSONObject("data").toString();
        }
    }

    // 处理结果回调
    private static void handleSuccess(String responseData) throws JSONException {
        // 通过JSON获取
        JSONObject jsonResponse = new JSONObject(responseData);
        jsonResponse.getJSONObject("Info");
    }

    private static void handleError(Exception e) {
        System.err.println("失败: " + e.getMessage());
        e.printStackTrace();
    }

    // 关闭资源
    public static void shutdown() {
        // New calls after this are rejected with RejectedExecutionException; checks already queued
        // still run.
        executor.shutdown();
    }

    public interface PaymentResultCallback {
        void onResult(String jsonResponse);
    }

    // 获取支付结果
    private static PaymentResultCallback resultCallback;

    public static void setResultCallback(PaymentResultCallback callback) {
        resultCallback = callback;
    }

    // 实际回调入口
    public static void handlePaymentResult(final String jsonStr) {
        // Runs on the caller's thread; without a listener the string is dropped.
        if (resultCallback != null) {
            resultCallback.onResult(jsonStr);
        }
    }
}
