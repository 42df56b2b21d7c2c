package app.service.device.identifier.api;

import android.content.Context;

/**
 * A source of a device identifier, such as a vendor's service.
 */
public interface ServiceProvider {
	boolean isAvailable(Context context);

	ProviderResult fetchToken(Context context);

	class ProviderResult {
		public String value;
	}
}
