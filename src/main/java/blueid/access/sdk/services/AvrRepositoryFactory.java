/*
 * Factory that builds a new AvrRepository on each get(), passing it whatever API service its
 * provider supplies at that moment.
 */
package blueid.access.sdk.services;

import blueid.access.sdk.network.BlueApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AvrRepositoryFactory implements Factory {
    public final Provider<BlueApiService> apiProvider;
    
    public AvrRepositoryFactory(Provider<BlueApiService> apiProvider) {
        this.apiProvider = apiProvider;
    }
    
    @Override
    public Object get() {
        return new AvrRepository(apiProvider.get());
    }
}
