/*
 * Dagger factory that creates a new BlueAccessSynchronizeIdentitiesCommand on each get call,
 * giving it the SocketServices its provider supplies at that moment.
 */
package blueid.access.sdk.commands.access.sync;

import blueid.access.sdk.services.SocketServices;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SynchronizeIdentitiesCommandFactory implements Factory<BlueAccessSynchronizeIdentitiesCommand> {
  public final Provider<SocketServices> serviceProvider;

  public SynchronizeIdentitiesCommandFactory(Provider<SocketServices> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public BlueAccessSynchronizeIdentitiesCommand get() {
    return new BlueAccessSynchronizeIdentitiesCommand(serviceProvider.get());
  }
}
