/*
 * Dagger factory that creates a new NfcEnabledCommand on each get call from a ServiceBridge and an
 * Android Context.
 */
package blueid.access.sdk.commands.onshot;

import android.content.Context;

import blueid.access.sdk.services.ServiceBridge;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContextScanCommandFactory implements Factory<NfcEnabledCommand> {
  public final Provider<ServiceBridge> loggerProvider;

  public final Provider<Context> contextProvider;

  public ContextScanCommandFactory(Provider<ServiceBridge> loggerProvider,
      Provider<Context> contextProvider) {
    this.loggerProvider = loggerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public NfcEnabledCommand get() {
    // Both providers are asked at call time, bridge first and context second, matching the
    // constructor's parameter order.
    return new NfcEnabledCommand(loggerProvider.get(), contextProvider.get());
  }
}
