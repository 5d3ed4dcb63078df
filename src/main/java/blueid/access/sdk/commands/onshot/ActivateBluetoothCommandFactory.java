/*
 * Dagger factory that creates a new ActivateBluetoothCommand on each get call from the
 * BluetoothStateChecker its provider supplies at that moment.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.services.bluetooth.BluetoothStateChecker;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ActivateBluetoothCommandFactory implements Factory<ActivateBluetoothCommand> {
  public final Provider<BluetoothStateChecker> adapterProvider;

  public ActivateBluetoothCommandFactory(Provider<BluetoothStateChecker> adapterProvider) {
    this.adapterProvider = adapterProvider;
  }

  @Override
  public ActivateBluetoothCommand get() {
    return new ActivateBluetoothCommand(adapterProvider.get());
  }
}
