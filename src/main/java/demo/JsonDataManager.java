/*
 * Reads and rewrites the app's config as JSON text kept in the order file through FileUtils. Each
 * update reads the whole config, changes one key and writes all of it back.
 */
package demo;

import android.content.Context;

/**
 * 本地VIP配置：AppConfig 的 JSON 存于 FileUtils 的订单文件
 */
public class JsonDataManager {
	private final Context mContext;

	public JsonDataManager(Context context) {
		mContext = context;
	}

	// 读取配置，文件为空时取默认值
	public AppConfig getConfig() {
		String text = FileUtils.readLatestOrderInfo(mContext);
		return text.isEmpty() ? new AppConfig() : new AppConfig(text);
	}

	// 修改一项并保存
	public void updateKeyValue(String key, String value) {
		AppConfig config = getConfig();
		config.setValue(key, value);
		FileUtils.saveOrderInfo(mContext, config.toJsonString());
	}
}
