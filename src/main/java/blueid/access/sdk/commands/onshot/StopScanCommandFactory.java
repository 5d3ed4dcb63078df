/*
 * Dagger factory that builds a new StopScanCommand on each get call from the BluetoothStateChecker
 * its provider supplies at that moment.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.services.bluetooth.BluetoothStateChecker;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StopScanCommandFactory implements Factory<StopScanCommand> {
  public final Provider<BluetoothStateChecker> adapterProvider;

  public StopScanCommandFactory(Provider<BluetoothStateChecker> adapterProvider) {
    this.adapterProvider = adapterProvider;
  }

  @Override
  public StopScanCommand get() {
    return new StopScanCommand(adapterProvider.get());
  }
}
