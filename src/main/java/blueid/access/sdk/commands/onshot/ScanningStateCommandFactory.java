/*
 * Dagger factory that creates a new ScanningStateCommand on each get call, giving it the
 * BluetoothStateChecker its provider supplies at that moment.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.services.bluetooth.BluetoothStateChecker;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScanningStateCommandFactory implements Factory<ScanningStateCommand> {
  public final Provider<BluetoothStateChecker> adapterProvider;

  public ScanningStateCommandFactory(Provider<BluetoothStateChecker> adapterProvider) {
    this.adapterProvider = adapterProvider;
  }

  @Override
  public ScanningStateCommand get() {
    return new ScanningStateCommand(adapterProvider.get());
  }
}
