/*
 * Dagger factory that builds a new LoggerCommand on each get call from the ServiceBridge its
 * provider supplies at that moment.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.services.ServiceBridge;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LoggerCommandFactory implements Factory<LoggerCommand> {
  public final Provider<ServiceBridge> loggerProvider;

  public LoggerCommandFactory(Provider<ServiceBridge> loggerProvider) {
    this.loggerProvider = loggerProvider;
  }

  @Override
  public LoggerCommand get() {
    return new LoggerCommand(loggerProvider.get());
  }
}
