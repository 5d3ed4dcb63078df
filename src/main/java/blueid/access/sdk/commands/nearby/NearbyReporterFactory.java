package blueid.access.sdk.commands.nearby;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NearbyReporterFactory implements Factory<NearbyBeaconStopCommand> {
  public final Provider<NearbyBeaconHandler> scannerProvider;

  public NearbyReporterFactory(Provider<NearbyBeaconHandler> scannerProvider) {
    this.scannerProvider = scannerProvider;
  }

  @Override
  public NearbyBeaconStopCommand get() {
    return new NearbyBeaconStopCommand(scannerProvider.get());
  }
}
