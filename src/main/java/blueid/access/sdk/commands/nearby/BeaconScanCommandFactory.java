/*
 * Dagger factory that assembles a NearbyBeaconHandler from five providers: an AltBeacon
 * BeaconManager, a BlueIdBeaconParser, a ServiceBridge, a BeaconNotifier and BlueServiceData. Each
 * get call asks every provider again and returns a new handler.
 */
package blueid.access.sdk.commands.nearby;

import blueid.access.sdk.data.BlueServiceData;
import blueid.access.sdk.services.ServiceBridge;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.altbeacon.beacon.BeaconManager;

public final class BeaconScanCommandFactory implements Factory<NearbyBeaconHandler> {
  public final Provider<BeaconManager> beaconManagerProvider;

  public final Provider<BlueIdBeaconParser> parserProvider;

  public final Provider<ServiceBridge> loggerProvider;

  public final Provider<BeaconNotifier> notifierProvider;

  public final Provider<BlueServiceData> dataProvider;

  public BeaconScanCommandFactory(Provider<BeaconManager> beaconManagerProvider,
      Provider<BlueIdBeaconParser> parserProvider, Provider<ServiceBridge> loggerProvider,
      Provider<BeaconNotifier> notifierProvider, Provider<BlueServiceData> dataProvider) {
    this.beaconManagerProvider = beaconManagerProvider;
    this.parserProvider = parserProvider;
    this.loggerProvider = loggerProvider;
    this.notifierProvider = notifierProvider;
    this.dataProvider = dataProvider;
  }

  @Override
  public NearbyBeaconHandler get() {
    // The arguments follow the handler constructor's parameter order: manager, parser, bridge,
    // notifier, data. Any change to that constructor must be mirrored here.
    return new NearbyBeaconHandler(beaconManagerProvider.get(), parserProvider.get(), loggerProvider.get(), notifierProvider.get(), dataProvider.get());
  }
}
