/*
 * Dagger factory that builds a new BlueBluetoothActivateScanning on each get call, giving it the
 * BluetoothStateChecker its provider supplies at that moment.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.services.bluetooth.BluetoothStateChecker;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * The checker is asked for on every get call, so sharing follows the provider's scoping.
 */
public final class BluetoothActivateScanningFactory implements Factory<BlueBluetoothActivateScanning> {
  public final Provider<BluetoothStateChecker> adapterProvider;

  public BluetoothActivateScanningFactory(Provider<BluetoothStateChecker> adapterProvider) {
    this.adapterProvider = adapterProvider;
  }

  @Override
  public BlueBluetoothActivateScanning get() {
    return new BlueBluetoothActivateScanning(adapterProvider.get());
  }
}
