package blueid.access.sdk.nfc;

import blueid.access.sdk.services.ServiceBridge;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Creates a new NfcScannerService on each call. The activity provider is passed on unresolved, so
 * its value is fetched later rather than now.
 */
public final class NfcReaderFactory implements Factory {
	public final Provider loggerProvider;
	public final Provider activityProvider;

	public NfcReaderFactory(Provider loggerProvider, Provider activityProvider) {
		this.loggerProvider = loggerProvider;
		this.activityProvider = activityProvider;
	}

	@Override
	public Object get() {
		ServiceBridge logger = (ServiceBridge) this.loggerProvider.get();
		return new NfcScannerService(logger, this.activityProvider);
	}
}
