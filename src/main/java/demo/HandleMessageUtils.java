/*
 * Dispatches action strings from the game layer: some open policy pages or exit the activity, some
 * read or write the stored VIP config through JsonDataManager, and the rest call the server
 * through HttpPayment, HttpCheckVIP, HttpSaveVIP and HttpQrCode. init must run first, because it
 * is the only place that sets mContext, vipJsonManager and androidId. Config handlers answer on
 * the calling thread, while network handlers answer from a pool thread. Once a WeChat payment
 * request is sent, the flow goes on to the VIP check.
 */
package demo;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import layaair.game.browser.HandleMessageCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleMessageUtils {
	private static final ConcurrentHashMap<String, HandleMessageCallback> mCallbacks = new ConcurrentHashMap<>();
	public static MainActivity mMainActivity = null;
	private static Context mContext;
	private static JsonDataManager vipJsonManager;
	public static IWXAPI  wxApi;
	//APP_ID 替换为关联开放平台的Android 应用程序身份标识
	private static final String APP_ID="YOUR_WECHAT_APP_ID";
	private static final String LOG_TAG = "save_trade_no";// 定义日志标签

	/**
	 * Device ANDROID_ID read in init, sent as the description field in every check, save and
	 * prepay request.
	 */
	private static String androidId;

	/**
	 * Shared snapshot that each handler reloads with getConfig right before reading, so values
	 * just written by updateKeyValue are seen.
	 */
	private static AppConfig vipJson;
	private static final int PERMISSION_REQUEST_CODE = 1001;

	/**
	 * Keeps the application context, so a short-lived Context passed in is not held by these
	 * statics.
	 */
	public static void init(Context context) {
		mContext = context.getApplicationContext();
		vipJsonManager = new JsonDataManager(mContext);
		androidId = getDeviceId(mContext);
	}

	//  同步   处理
	public static String handleSyncMessage(String action, String data) {
		return "sync result";
	}

	/** 异步消息处理
	 * @param action 事件名称
	 * @param data   携带数据
	 *
	 * */
	private static HandleMessageCallback currentCallback;
	/**
	 * Matches action against fixed names; an unknown action does nothing and the callback is never
	 * called.
	 */
	public static void handleAsyncMessage(String action, String data, HandleMessageCallback callback) throws JSONException {
		//Vip合约页面
		if ("BtnVipContact".equals(action)) {
			VipPolicyHelper.showLocalPrivacyPolicy(mMainActivity);
		}
		// 用户协议
		if ("BtnZhengCe".equals(action)) {
			PrivacyPolicyHelper.showLocalPrivacyPolicy(mMainActivity);
		}
		// APP启动---判断是否VIP
		else if ("save_trade_no".equals(action)) {
			handleReadOrder(0,data,callback);
		}
		// 提示用户点击退出
		else if ("BtnExit".equals(action)) {
			// With no activity set, no exit is tried and the caller gets exit_failed.
			if (mMainActivity != null) {
				mMainActivity.exitApp();
				// 回调
				callback.callback("exit_success");
			} else {
				callback.callback("exit_failed");
			}
		}
		// 微信支付
		else if ("wxPay".equals(action)) {
			// 微信渠道--注册APP
			wxApi = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
			// 将该app注册到微信
			wxApi.registerApp(APP_ID);
			// wxApi is created and registered on each wxPay message, before handleWechatPayment
			// reads it on a pool thread.
			handleWechatPayment(data,callback);
		}
		// 微信支付成功--更新VIP
		else if ("Rus_trade_no".equals(action)) {
			// Like get_trade_no, flag 1 looks up the stored vipnum, not the out_trade_no in data.
			handleReadOrder(1,data,callback);
		}
		// 赠送VIP
		else if ("get_trade_no".equals(action)) {
			handleReadOrder(1,data,callback);
		}
		// 兑换码兑换
		else if ("save_vip_info".equals(action)) {
			handleSaveOrder(data,callback);
		}
		// 获取VIP配置
		else if ("get_vip_info".equals(action)) {
			handleGetOrder(data,callback);
		}
		// 服务器 获取 选择配置
		else if ("get_qrcode_info".equals(action)) {
			handleGetQRCode(data,callback);
		}
		// 服务器 修改 选择配置
		else if ("update_vip_info".equals(action)) {
			HttpSaveOrder(data,callback);
		}
	}
	/**
	 * 处理微信支付
	 * @param data
	 */
	private static void handleWechatPayment(String data,HandleMessageCallback callback) {
		// onSuccess runs on HttpPayment's pool, so the steps below and the VIP check run off the
		// calling thread; login or prepay errors reach the empty onError and the caller gets no
		// callback.
		HttpPayment.executePayment(androidId, new HttpPayment.PaymentCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject jsonResponse = new JSONObject(result);
					// Info must hold wxAppID, mchid, prepay_id, nonce_str, timestamp, signature
					// and out_trade_no; a missing key throws into the catch below, so no payment
					// starts.
					JSONObject Info = jsonResponse.getJSONObject("Info");
					// 2. 初始化支付请求
					PayReq req = new PayReq();
					req.appId = Info.getString("wxAppID");       // AppID
					req.partnerId = Info.getString("mchid");  // 商户号
					req.prepayId = Info.getString("prepay_id"); // 预支付交易会话ID
					req.packageValue = "Sign=WXPay";       // 固定值
					req.nonceStr = Info.getString("nonce_str");  // 随机字符串
					req.timeStamp = Info.getString("timestamp");//多久
					req.sign = Info.getString("signature");  // json中带的字符串

					// 订单号必须存在
					Info.getString("out_trade_no");

					// 3. 验证微信客户端是否已安装
					if (!wxApi.isWXAppInstalled()) {
						Log.e("拉起支付-安装微信：", "未安装微信");
						// Without WeChat installed the method stops here and the callback is never
						// called.
						return;
					}
					// 4. 发送支付请求
					if (wxApi.sendReq(req)) {
						// data is the original wxPay message, which must still hold out_trade_no
						// for handleReadOrder to parse.
						handleReadOrder(2,data,callback);
					}
				} catch (JSONException e) {
					Log.e("拉起支付失败",String.valueOf(e));
				}
			}

			@Override
			public void onError(Exception e) {
			}
		});
	}
	/**
	 * 查询VIP订单状态
	 * @throws JSONException
	 * @param flag
	 * 	0:游戏启动，获取VIP信息及店家信息。
	 * 	1：点赠送的VIP；微信支付成功；Vip兑换成功。
	 * 	2：拉起支付，获取订单信息
	 */
	private static void handleReadOrder(int flag,String data,HandleMessageCallback callback) throws JSONException {
		try {
			JSONObject jsonResponse = new JSONObject(data);
			String outTradeNo = jsonResponse.getString("out_trade_no");// 获取 out_trade_no
			// The flag 0 code is "A-" plus out_trade_no without its first character, e.g. "V1001"
			// gives "A-1001"; an empty out_trade_no makes substring(1) throw
			// StringIndexOutOfBoundsException, which this catch does not cover.
			String code = "A-" + outTradeNo.substring(1);//默认
			// Flags 1 and 2 replace that code with a non-empty stored vipnum or else the fixed
			// fallback, yet data still needs out_trade_no for the getString above.
			if(flag==2 || flag==1){
				vipJson = vipJsonManager.getConfig();// 获取文件数据
				if (!vipJson.getValue("vipnum").isEmpty()) {
					// vipnum 有值取 vipnum
					code = vipJson.getValue("vipnum");
				} else {
					code = "abcde";
				}
			}

			JSONObject checkPayload = new JSONObject();
			checkPayload.put("prepay_id", code);
			checkPayload.put("description", String.valueOf(androidId));
			// onSuccess runs on HttpCheckVIP's pool; a JSONException thrown in it is caught there
			// and passed to onError, which only logs.
			HttpCheckVIP.executeCheck(checkPayload.toString(), new HttpCheckVIP.PCallback() {
				@Override
				public void onSuccess(String result) throws JSONException {
					JSONObject jsonResponse = new JSONObject(result);
					JSONObject Info = jsonResponse.getJSONObject("Info");
					if(Info.getString("isVIP").equals("1")){
						String vipNum = Info.getString("out_trade_no");
						vipJsonManager.updateKeyValue("vipnum", Info.getString("out_trade_no"));
						Info.put("isOldUser","1");
						// The full number, e.g. "A-1001", is stored as vipnum, while the caller
						// sees it without two characters, "1001", plus isOldUser.
						Info.put("out_trade_no",vipNum.substring(2));
					}
					// 腾讯省机模式--针对云电脑
					if (isTencentPCAppStore()){
						Info.put("sysOS", "2");
					}
					// 获取默认场景
					vipJson = vipJsonManager.getConfig();
					Info.put("defaultScence", vipJson.getValue("defaultScence"));
					// 回调
					callback.callback(String.valueOf(Info));
				}
				@Override
				public void onError(Exception e) {
					Log.d(LOG_TAG + "-98:", e.getMessage());
				}
			});
		} catch (JSONException e) {
			Log.d(LOG_TAG + "-99:", e.getMessage());
		}
	}
	/**
	 * 获取设备ID
	 */
	// 获取 Android ID
	private static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	/**
	 * 获取VIP配置
	 */
	private static void handleGetOrder(String data,HandleMessageCallback callback) throws JSONException {
		try {
			vipJson = vipJsonManager.getConfig();// 获取文件数据
			JSONObject jsonResponse = new JSONObject(data);
			// Adds the four stored values to the caller's JSON, replacing same-named keys and
			// keeping the rest.
			jsonResponse.put("defaultScence", vipJson.getValue("defaultScence"));
			jsonResponse.put("musicOpen", vipJson.getValue("musicOpen"));
			jsonResponse.put("mYXOpen", vipJson.getValue("mYXOpen"));
			jsonResponse.put("data", vipJson.getValue("data"));
			callback.callback(String.valueOf(jsonResponse));
		} catch (JSONException e) {
			Log.d(LOG_TAG + "-99:", e.getMessage());
		}
	}
	/**
	 * 保存VIP配置
	 */
	private static void handleSaveOrder(String data,HandleMessageCallback callback) throws JSONException {
		try {
			JSONObject jsonResponse = new JSONObject(data);
			// vipInfo with a data array and the three string keys is required; a missing one
			// throws, and the catch ends the call with no callback.
			JSONObject Info = jsonResponse.getJSONObject("vipInfo");
			JSONArray jsonArray = Info.getJSONArray("data");
			String defaultScence = Info.getString("defaultScence");
			String musicOpen = Info.getString("musicOpen");
			String mYXOpen = Info.getString("mYXOpen");
			// An empty string keeps the stored value, so one setting can change while the others
			// are sent empty.
			if(!defaultScence.isEmpty()){
				vipJsonManager.updateKeyValue("defaultScence", defaultScence);
			}
			if(!musicOpen.isEmpty()){
				vipJsonManager.updateKeyValue("musicOpen", musicOpen);
			}
			if(!mYXOpen.isEmpty()){
				vipJsonManager.updateKeyValue("mYXOpen", mYXOpen);
			}
			if(jsonArray!=null){
				vipJsonManager.updateKeyValue("data", String.valueOf(jsonArray));
			}
			// 获取默认场景
			vipJson = vipJsonManager.getConfig();// 获取文件数据
			Log.d(LOG_TAG + "-save:", vipJson.toJsonString());
			// 回调
			callback.callback(vipJson.toJsonString());
		} catch (JSONException e) {
			Log.d(LOG_TAG + "-99:", e.getMessage());
		}
	}
	/**
	 * 保存在线获取VIP配置
	 */
	private static void HttpSaveOrder(String data,HandleMessageCallback callback) throws JSONException {
		try {
			JSONObject jsonResponse = new JSONObject(data);
			// Both keys are required even when a stored vipnum replaces out_trade_no below.
			String tzFlag = jsonResponse.getString("tz_flag");
			String vipnum = jsonResponse.getString("out_trade_no");
			vipJson = vipJsonManager.getConfig();// 获取文件数据
			if (!vipJson.getValue("vipnum").isEmpty()) {
				// vipnum 有值取 vipnum
				vipnum = vipJson.getValue("vipnum");
			}
			JSONObject savePayload = new JSONObject();
			savePayload.put("prepay_id", vipnum);
			savePayload.put("description", String.valueOf(androidId));
			savePayload.put("tz_flag", tzFlag);
			String dataJson = savePayload.toString();
			Log.d(LOG_TAG + "-50:", dataJson);
			HttpSaveVIP.executeSave(dataJson, new HttpSaveVIP.PCallback() {
				@Override
				public void onSuccess(String result) throws JSONException {
					JSONObject jsonResponse = new JSONObject(result);
					JSONObject Info = jsonResponse.getJSONObject("Info");
					Log.d(LOG_TAG + "-51:", String.valueOf(Info));
					// 回调
					callback.callback(String.valueOf(Info));
				}
				@Override
				public void onError(Exception e) {
					Log.d(LOG_TAG + "-58:", e.getMessage());
				}
			});
		} catch (JSONException e) {
			Log.d(LOG_TAG + "-59:", e.getMessage());
		}
	}
	/**
	 * 获取在线选择配置
	 */
	private static void handleGetQRCode(String data,HandleMessageCallback callback) throws JSONException {
		// data is unused; HttpQrCode posts a fixed body.
		HttpQrCode.executeFetch(null,new HttpQrCode.PCallback() {
			@Override
			public void onSuccess(String result) throws JSONException {
				JSONObject jsonResponse = new JSONObject(result);
				String Info = jsonResponse.getString("Info");
				callback.callback(Info);
			}
			@Override
			public void onError(Exception e) {
				Log.d(LOG_TAG + "-QrCode9:", e.getMessage());
			}
		});
	}
	/**
	 * 读取系统属性
	 */
	private static String getSystemProperty(String key) {
		try {
			// 使用反射获取 android.os.SystemProperties 类的 get 方法
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get", String.class);
			return (String) method.invoke(null, key);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, " ffffq2；");
			return null;
		}
	}
	/**
	 * 判断是否为腾讯云电脑应用
	 */
	private static boolean isTencentPCAppStore() {
		String tencentPCAppFlag = getSystemProperty("sys.tencent.init");
		String tencentPCAppTest = getSystemProperty("sys.tencent.model");
		Log.d(LOG_TAG + "-q2", tencentPCAppFlag+"；"+ tencentPCAppTest);
		// True if either property matches; a null from a failed lookup matches neither, giving
		// false.
		return "1".equals(tencentPCAppFlag) || "Androws".equals(tencentPCAppTest);
	}
}
