/*
 * Start screen that registers itself with HandleMessageUtils before init, so game messages such as
 * BtnExit can reach it. It then asks for both storage permissions in one request if either is
 * missing.
 */
package demo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 启动页：挂接消息处理，申请存储权限（游戏引擎的视图不在此处）
 */
public class MainActivity extends Activity {
	private static final int PERMISSION_REQUEST_CODE = 1001;
	private static final String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HandleMessageUtils.mMainActivity = this;
		HandleMessageUtils.init(this);
		// The loop only finds whether any permission is missing; the single request then names the
		// whole array, and break keeps it to one request.
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
				break;
			}
		}
	}

	// 退出APP
	public void exitApp() {
		finish();
	}
}
