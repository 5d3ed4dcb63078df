package blueid.access.sdk.nfc;

import blueid.access.sdk.services.ServiceBridge;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Creates a new NfcScannerService on each call. The callback provider is passed on unresolved, so
 * its value is fetched later rather than now.
 */
public final class NfcReaderFactory implements Factory {
	public final Provider serviceProvider;
	public final Provider callbackProvider;

	public NfcReaderFactory(Provider serviceProvider, Provider callbackProvider) {
		this.serviceProvider = serviceProvider;
		this.callbackProvider = callbackProvider;
	}

	@Override
	public Object get() {
		ServiceBridge service = (ServiceBridge) this.serviceProvider.get();
		Provider callback = this.callbackProvider;
		return new NfcScannerService(service, callback);
	}
}
