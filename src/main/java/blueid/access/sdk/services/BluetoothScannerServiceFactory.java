/*
 * Factory that builds a BluetoothScannerService from four resolved dependencies and one raw
 * provider, all held in final fields set once by the constructor. Context, bridge, dispatcher and
 * data reach the service as values, while the activity provider is handed over as is, so reading
 * it is left to the service.
 */
package blueid.access.sdk.services;

import android.content.Context;

import blueid.access.sdk.data.BlueServiceData;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class BluetoothScannerServiceFactory implements Factory {
    public final Provider<Context> contextProvider;
    public final Provider<ServiceBridge> bridgeProvider;
    public final Provider<CoroutineDispatcher> dispatcherProvider;
    public final Provider<BlueServiceData> dataProvider;
    /**
     * Raw, untyped provider; this factory never calls its get(), so its element type is not
     * checked here.
     */
    public final Provider activityProvider;

    public BluetoothScannerServiceFactory(Provider<Context> contextProvider, Provider<ServiceBridge> bridgeProvider,
                                          Provider<CoroutineDispatcher> dispatcherProvider,
                                          Provider<BlueServiceData> dataProvider, Provider activityProvider) {

        this.contextProvider = contextProvider;
        this.bridgeProvider = bridgeProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.dataProvider = dataProvider;
        this.activityProvider = activityProvider;
    }

    @Override
    public Object get() {
        // Context, bridge, dispatcher and data are resolved on every call, giving a new service
        // each time; the activity provider itself is passed unresolved.
        return new BluetoothScannerService(contextProvider.get(), bridgeProvider.get(),
                                           dispatcherProvider.get(), dataProvider.get(), activityProvider);
    }
}
