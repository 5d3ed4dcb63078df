/*
 * Factory that builds a new TokenProvider on each get(), handing it whatever BlueRepository its
 * provider supplies at that moment.
 */
package blueid.access.sdk.services;

import blueid.access.sdk.repositories.BlueRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TokenProviderFactory implements Factory {
    public final Provider<BlueRepository> repositoryProvider;
    public TokenProviderFactory(Provider<BlueRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }
    
    @Override
    public Object get() {
        return new TokenProvider(repositoryProvider.get());
    }
}
