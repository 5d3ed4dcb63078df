/*
 * Dagger factory that builds a new BlueCheckAccessTypeCommand on each get call, taking a coroutine
 * dispatcher and a token provider from its two providers.
 */
package blueid.access.sdk.commands.access;

import blueid.access.sdk.services.TokenProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class CheckAccessTypeCommandFactory implements Factory<BlueCheckAccessTypeCommand> {
  public final Provider<CoroutineDispatcher> dispatcherProvider;

  public final Provider<TokenProvider> tokenProviderProvider;

  public CheckAccessTypeCommandFactory(Provider<CoroutineDispatcher> dispatcherProvider,
      Provider<TokenProvider> tokenProviderProvider) {
    this.dispatcherProvider = dispatcherProvider;
    this.tokenProviderProvider = tokenProviderProvider;
  }

  @Override
  public BlueCheckAccessTypeCommand get() {
    // Both providers are asked on every call, so whether instances are shared depends on how each
    // provider is scoped.
    return new BlueCheckAccessTypeCommand(dispatcherProvider.get(), tokenProviderProvider.get());
  }
}
