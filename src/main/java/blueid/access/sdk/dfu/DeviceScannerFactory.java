package blueid.access.sdk.dfu;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Builds a new DeviceScanner from the supplied context on every get() call.
 */
public final class DeviceScannerFactory implements Factory {
	public final Provider contextProvider;

	public DeviceScannerFactory(Provider applicationContext) {
		this.contextProvider = applicationContext;
	}

	@Override
	public Object get() {
		return new DeviceScanner((Context) this.contextProvider.get());
	}
}
