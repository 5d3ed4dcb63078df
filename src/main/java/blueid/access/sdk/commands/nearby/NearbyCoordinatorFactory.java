/*
 * Dagger factory for NearbyBeaconStartCommand that combines a context provider, a
 * BluetoothPermissionCommand and a NearbyBeaconHandler.
 */
package blueid.access.sdk.commands.nearby;

import blueid.access.sdk.commands.onshot.BluetoothPermissionCommand;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NearbyCoordinatorFactory implements Factory<NearbyBeaconStartCommand> {
  /**
   * Raw type, so the type of the value it supplies is not checked at compile time.
   */
  public final Provider contextProvider;

  public final Provider<BluetoothPermissionCommand> commandProvider;

  public final Provider<NearbyBeaconHandler> handlerProvider;

  public NearbyCoordinatorFactory(Provider contextProvider,
      Provider<BluetoothPermissionCommand> commandProvider,
      Provider<NearbyBeaconHandler> handlerProvider) {
    this.contextProvider = contextProvider;
    this.commandProvider = commandProvider;
    this.handlerProvider = handlerProvider;
  }

  @Override
  public NearbyBeaconStartCommand get() {
    // The context provider itself is passed on, cast to javax.inject.Provider, so resolving the
    // context is left to the command. The other two are resolved here on each call.
    return new NearbyBeaconStartCommand((javax.inject.Provider) contextProvider, commandProvider.get(), handlerProvider.get());
  }
}
