/*
 * Dagger factory that creates a SocketServices from twelve dependencies: the service bridge, API
 * service, database, security component, Bluetooth scanner, NFC scanner, IdentityJwtService,
 * coroutine dispatcher, DeviceScanner, network monitor, WebSocketClient and AvrRepository. Each
 * provider sits in a public final field that the constructor sets once, in parameter order. get()
 * reads all twelve fields and passes their values, in that same order, to a new SocketServices, so
 * every call returns a separate instance.
 */
package blueid.access.sdk.services;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.dfu.DeviceScanner;
import blueid.access.sdk.network.BlueApiService;
import blueid.access.sdk.nfc.NfcScannerService;
import blueid.access.sdk.security.SecurityComponent;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Assembles SocketServices from twelve providers; it only holds them and resolves nothing until
 * get().
 */
public final class SocketServicesFactory implements Factory {
    /**
     * The twelve fields match the constructor parameters one to one, and get() reads them in this
     * same order.
     */
    public final Provider<ServiceBridge> bridgeProvider;
    public final Provider<BlueApiService> apiServiceProvider;
    public final Provider<BlueAppDatabase> databaseProvider;
    public final Provider<SecurityComponent> securityProvider;
    /**
     * Yields the BluetoothScannerService; dfuProvider below yields the separate DeviceScanner
     * type.
     */
    public final Provider<BluetoothScannerService> scannerProvider;
    public final Provider<NfcScannerService> nfcProvider;
    public final Provider<IdentityJwtService> identityJwtServiceProvider;
    /**
     * Supplies the CoroutineDispatcher that SocketServices receives as its eighth argument.
     */
    public final Provider<CoroutineDispatcher> dispatcherProvider;
    public final Provider<DeviceScanner> dfuProvider;
    public final Provider<NetworkMonitor> networkMonitorProvider;
    public final Provider<WebSocketClient> webSocketClientProvider;
    public final Provider<AvrRepository> avrRepositoryProvider;

    /**
     * Parameters are positional; since all twelve types differ, a swapped pair fails to compile
     * rather than miswiring.
     */
    public SocketServicesFactory(Provider<ServiceBridge> bridgeProvider, Provider<BlueApiService> apiServiceProvider,
                                   Provider<BlueAppDatabase> databaseProvider,
                                   Provider<SecurityComponent> securityProvider,
                                   Provider<BluetoothScannerService> scannerProvider,
                                   Provider<NfcScannerService> nfcProvider,
                                   Provider<IdentityJwtService> identityJwtServiceProvider,
                                   Provider<CoroutineDispatcher> dispatcherProvider,
                                   Provider<DeviceScanner> dfuProvider,
                                   Provider<NetworkMonitor> networkMonitorProvider,
                                   Provider<WebSocketClient> webSocketClientProvider,
                                   Provider<AvrRepository> avrRepositoryProvider) {
        // These are plain assignments with no null checks, so a null provider fails only when
        // get() dereferences it.
        this.bridgeProvider = bridgeProvider;
        this.apiServiceProvider = apiServiceProvider;
        this.databaseProvider = databaseProvider;
        this.securityProvider = securityProvider;
        this.scannerProvider = scannerProvider;
        this.nfcProvider = nfcProvider;
        this.identityJwtServiceProvider = identityJwtServiceProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.dfuProvider = dfuProvider;
        this.networkMonitorProvider = networkMonitorProvider;
        this.webSocketClientProvider = webSocketClientProvider;
        this.avrRepositoryProvider = avrRepositoryProvider;
    }

    /**
     * Java evaluates arguments left to right, so bridgeProvider resolves first and
     * avrRepositoryProvider last. If one provider throws, the providers after it are never called
     * and no SocketServices is made.
     */
    @Override
    public Object get() {
        // Argument order must match the SocketServices constructor. Every provider is resolved on
        // each call, so each aggregate gets fresh dependencies unless a provider returns a shared
        // one.
        return new SocketServices(bridgeProvider.get(), apiServiceProvider.get(), databaseProvider.get(),
                                  securityProvider.get(), scannerProvider.get(), nfcProvider.get(),
                                  identityJwtServiceProvider.get(), dispatcherProvider.get(), dfuProvider.get(),
                                  networkMonitorProvider.get(), webSocketClientProvider.get(),
                                  avrRepositoryProvider.get());
    }
}
