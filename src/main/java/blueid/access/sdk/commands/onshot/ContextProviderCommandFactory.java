/*
 * Dagger factory for BluetoothEnableCommand. The Context is resolved on each get call, while the
 * second, raw-typed provider is passed on unresolved after a cast to javax.inject.Provider.
 */
package blueid.access.sdk.commands.onshot;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContextProviderCommandFactory implements Factory<BluetoothEnableCommand> {
  public final Provider<Context> contextProvider;

  public final Provider providerProvider;

  public ContextProviderCommandFactory(Provider<Context> contextProvider,
      Provider providerProvider) {
    this.contextProvider = contextProvider;
    this.providerProvider = providerProvider;
  }

  @Override
  public BluetoothEnableCommand get() {
    return new BluetoothEnableCommand(contextProvider.get(), (javax.inject.Provider) providerProvider);
  }
}
