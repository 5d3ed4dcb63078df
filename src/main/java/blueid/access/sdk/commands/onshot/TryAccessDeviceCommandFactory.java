package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.services.SocketServices;
import blueid.access.sdk.services.TokenProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TryAccessDeviceCommandFactory implements Factory<BlueTryAccessDeviceCommand> {
  public final Provider<SocketServices> serviceProvider;

  public final Provider<ScanState> stateProvider;

  public final Provider<TokenProvider> deviceServiceProvider;

  public TryAccessDeviceCommandFactory(Provider<SocketServices> serviceProvider,
      Provider<ScanState> stateProvider, Provider<TokenProvider> deviceServiceProvider) {
    this.serviceProvider = serviceProvider;
    this.stateProvider = stateProvider;
    this.deviceServiceProvider = deviceServiceProvider;
  }

  @Override
  public BlueTryAccessDeviceCommand get() {
    return new BlueTryAccessDeviceCommand(serviceProvider.get(), stateProvider.get(), deviceServiceProvider.get());
  }
}
