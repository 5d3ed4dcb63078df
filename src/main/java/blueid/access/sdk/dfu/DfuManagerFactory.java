package blueid.access.sdk.dfu;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Despite its name, this factory builds a new DeviceScanner from the supplied context on every
 * get() call.
 */
public final class DfuManagerFactory implements Factory {
	public final Provider contextProvider;

	public DfuManagerFactory(Provider applicationContext) {
		this.contextProvider = applicationContext;
	}

	@Override
	public Object get() {
		Context context = (Context) this.contextProvider.get();
		return new DeviceScanner(context);
	}
}
