/*
 * Dagger factory that builds a new BlueTryAccessDeviceCommand on each get call from
 * SocketServices, a TerminalRunProtocol implementation and a TokenProvider.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.services.SocketServices;
import blueid.access.sdk.services.TokenProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TryAccessDeviceCommandFactory implements Factory<BlueTryAccessDeviceCommand> {
  public final Provider<SocketServices> serviceProvider;

  public final Provider<TerminalRunProtocol> terminalRunProtocolProvider;

  public final Provider<TokenProvider> deviceServiceProvider;

  public TryAccessDeviceCommandFactory(Provider<SocketServices> serviceProvider,
      Provider<TerminalRunProtocol> terminalRunProtocolProvider, Provider<TokenProvider> deviceServiceProvider) {
    this.serviceProvider = serviceProvider;
    this.terminalRunProtocolProvider = terminalRunProtocolProvider;
    this.deviceServiceProvider = deviceServiceProvider;
  }

  @Override
  public BlueTryAccessDeviceCommand get() {
    // All three providers are asked on every call, so sharing follows each provider's own scoping.
    // The arguments follow the constructor order: services, protocol, then the token provider.
    return new BlueTryAccessDeviceCommand(serviceProvider.get(), terminalRunProtocolProvider.get(), deviceServiceProvider.get());
  }
}
