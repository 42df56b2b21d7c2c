package app.service.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Binds the service an intent names and asks it through the callback. execute() blocks, so it is
 * meant for a worker thread.
 */
public class TokenRequest<SERVICE, RESULT> {
	private static final long TIMEOUT_SECONDS = 5;

	public interface Callback2<SERVICE, RESULT> {
		SERVICE asInterface(IBinder binder);

		RESULT call(SERVICE service) throws Exception;
	}

	private final Context context;
	private final Intent intent;
	private final Callback2<SERVICE, RESULT> callback;

	public TokenRequest(Context context, Intent intent, Callback2<SERVICE, RESULT> callback) {
		this.context = context;
		this.intent = intent;
		this.callback = callback;
	}

	/** The service's answer, or null when binding fails or no answer comes in time. */
	public RESULT execute() {
		BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null;
		try {
			IBinder binder = binders.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			return binder == null ? null : callback.call(callback.asInterface(binder));
		} catch (Exception e) {
			return null;
		} finally {
			context.unbindService(connection);
		}
	}
}
