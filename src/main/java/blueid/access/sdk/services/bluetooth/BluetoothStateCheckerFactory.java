/*
 * Factory that, on each get(), resolves a Context and a BluetoothScannerService from their
 * providers and passes both, context first, to a new BluetoothStateChecker. Whether the scanner is
 * shared or fresh depends only on how its provider is bound.
 */
package blueid.access.sdk.services.bluetooth;

import android.content.Context;

import blueid.access.sdk.services.BluetoothScannerService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BluetoothStateCheckerFactory implements Factory {
    public final Provider<Context> contextProvider;
    public final Provider<BluetoothScannerService> scannerServiceProvider;

    public BluetoothStateCheckerFactory(Provider<Context> contextProvider, Provider<BluetoothScannerService> scannerServiceProvider) {
        this.contextProvider = contextProvider;
        this.scannerServiceProvider = scannerServiceProvider;
    }

    @Override
    public Object get() {
        return new BluetoothStateChecker(contextProvider.get(), scannerServiceProvider.get());
    }
}
