/*
 * Dagger factory that builds a new NearbyBeaconStopCommand on each get call, wrapped around the
 * NearbyBeaconHandler its provider currently supplies.
 */
package blueid.access.sdk.commands.nearby;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NearbyReporterFactory implements Factory<NearbyBeaconStopCommand> {
  public final Provider<NearbyBeaconHandler> handlerProvider;

  public NearbyReporterFactory(Provider<NearbyBeaconHandler> handlerProvider) {
    this.handlerProvider = handlerProvider;
  }

  @Override
  public NearbyBeaconStopCommand get() {
    return new NearbyBeaconStopCommand(handlerProvider.get());
  }
}
