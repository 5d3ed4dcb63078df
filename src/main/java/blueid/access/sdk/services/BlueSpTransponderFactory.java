/*
 * Factory that, on each get(), resolves the service bridge and repository from their providers and
 * passes both, bridge first, to a new BlueSpTransponder. Both providers stay fixed in final fields
 * for the factory's lifetime.
 */
package blueid.access.sdk.services;

import blueid.access.sdk.repositories.BlueRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BlueSpTransponderFactory implements Factory {
    public final Provider<ServiceBridge> bridgeProvider;
    public final Provider<BlueRepository> repositoryProvider;

    public BlueSpTransponderFactory(Provider<ServiceBridge> bridgeProvider, Provider<BlueRepository> repositoryProvider) {
        this.bridgeProvider = bridgeProvider;
        this.repositoryProvider = repositoryProvider;
    }
    @Override
    public Object get() {
        return new BlueSpTransponder(bridgeProvider.get(), repositoryProvider.get());
    }
}
