/*
 * Checks BaseServiceProvider through a small subclass whose intent names one fixed component and
 * whose callback reads the token straight off a local Binder. Robolectric is set to connect bind
 * calls at once and to hand back a chosen binder for that component, so TokenRequest gets its
 * binder without waiting.
 */
package app.service.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A vendor's provider as a caller writes one, bound to a service that plays the vendor's part. */
@RunWith(RobolectricTestRunner.class)
public class BaseServiceProviderTest {
	private static final ComponentName VENDOR = new ComponentName("com.vendor.ids", "com.vendor.ids.IdService");

	static class VendorBinder extends Binder {
		final String token;

		VendorBinder(String token) {
			this.token = token;
		}
	}

	static class VendorProvider extends BaseServiceProvider<VendorBinder> {
		VendorProvider() {
			super(VENDOR.getPackageName());
		}

		@Override
		public Intent createIntent(Context context) {
			return new Intent().setComponent(VENDOR);
		}

		@Override
		public TokenRequest.Callback2<VendorBinder, String> createCallback() {
			return new TokenRequest.Callback2<VendorBinder, String>() {
				@Override
				public VendorBinder asInterface(IBinder binder) {
					// The cast holds because Robolectric hands back the very Binder object set for
					// the component.
					return (VendorBinder) binder;
				}

				@Override
				public String call(VendorBinder service) {
					return service.token;
				}
			};
		}
	}

	private Application app;
	private final VendorProvider provider = new VendorProvider();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This makes onServiceConnected run inside bindService, so the binder is already queued
		// when TokenRequest starts polling for it.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	@Test
	public void isAvailableOnlyWhenTheVendorPackageIsInstalled() {
		assertFalse(provider.isAvailable(app));
		// A null context is expected to give false rather than throw.
		assertFalse(provider.isAvailable(null));
		PackageInfo info = new PackageInfo();
		info.packageName = VENDOR.getPackageName();
		shadowOf(app.getPackageManager()).installPackage(info);
		assertTrue(provider.isAvailable(app));
	}

	@Test
	public void fetchTokenGivesTheServicesTokenAndNullForAnEmptyOne() {
		shadowOf(app).setComponentNameAndServiceForBindService(VENDOR, new VendorBinder("oaid-42"));
		assertEquals("oaid-42", provider.fetchToken(app).value);
		// TokenRequest's finally unbinds after the answer, so one fetch leaves exactly one unbound
		// connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		shadowOf(app).setComponentNameAndServiceForBindService(VENDOR, new VendorBinder(""));
		// An empty token is expected to make fetchToken return null rather than a result with an
		// empty value.
		assertNull(provider.fetchToken(app));
	}
}
