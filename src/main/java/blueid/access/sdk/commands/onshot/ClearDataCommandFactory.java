/*
 * Dagger factory that creates a new BlueClearDataCommand on each get call, giving it the
 * SocketServices its provider supplies at that moment.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.services.SocketServices;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClearDataCommandFactory implements Factory<BlueClearDataCommand> {
  public final Provider<SocketServices> serviceProvider;

  public ClearDataCommandFactory(Provider<SocketServices> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public BlueClearDataCommand get() {
    return new BlueClearDataCommand(serviceProvider.get());
  }
}
