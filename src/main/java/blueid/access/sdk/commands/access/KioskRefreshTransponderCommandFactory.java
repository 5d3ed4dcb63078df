/*
 * Dagger factory that creates a new BlueKioskRefreshTransponderCommand on each get call.
 */
package blueid.access.sdk.commands.access;

import blueid.access.sdk.services.SocketServices;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class KioskRefreshTransponderCommandFactory implements Factory<BlueKioskRefreshTransponderCommand> {
  /**
   * Asked on every get call, not once at construction, so each command receives whatever
   * SocketServices the provider supplies at that moment.
   */
  public final Provider<SocketServices> serviceProvider;

  public KioskRefreshTransponderCommandFactory(Provider<SocketServices> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public BlueKioskRefreshTransponderCommand get() {
    return new BlueKioskRefreshTransponderCommand(serviceProvider.get());
  }
}
