/*
 * Base for providers that get a token string from a service in another installed package.
 * isAvailable answers through installChecker, which asks the PackageManager for that package's
 * info and treats any exception as absent. fetchToken has the subclass build the intent and
 * callback, hands both to a TokenRequest and wraps the non-empty string that execute returns in a
 * ProviderResult.
 */
package app.service.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.service.device.identifier.api.ServiceProvider;
import app.service.device.identifier.util.Checker;

public abstract class BaseServiceProvider<SERVICE> implements ServiceProvider {
	public final String packageName;

	public BaseServiceProvider(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public boolean isAvailable(Context context) {
		if (context == null) return false;
		//即Context.getPackageManager().getPackageInfo(packageName, GET_META_DATA) != null;
		return installChecker.get(context);
	}

	public abstract Intent createIntent(Context context);

	public abstract TokenRequest.Callback2<SERVICE, String> createCallback();

	@Override
	public ProviderResult fetchToken(Context context) {
		Intent intent = createIntent(context);
		TokenRequest.Callback2<SERVICE, String> callback = createCallback();
		TokenRequest request = new TokenRequest<>(context, intent, callback);
		String result = (String) request.execute();
		// Both null and "" map to a null return, so callers get either no ProviderResult or one
		// with a non-empty value.
		if (TextUtils.isEmpty(result)) return null;
		ProviderResult providerResult = new ProviderResult();
		providerResult.value = result;
		return providerResult;
	}

	public final Checker<Boolean> installChecker = new Checker<Boolean>() {
		@Override
		public Boolean isPackageInstalled(Object[] args) {
			// args[0] must be a Context; the outer packageName is read on every call.
			Context context = (Context) args[0];
			String packageName = BaseServiceProvider.this.packageName;
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo i = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
				return i != null;
			} catch (Throwable e) {
				return false;
			}
		}
	};
}
