package blueid.access.sdk.services;

import blueid.access.sdk.network.BlueApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ApiServiceFactory implements Factory {
    public final Provider<BlueApiService> apiProvider;
    
    public ApiServiceFactory(Provider<BlueApiService> apiProvider) {
        this.apiProvider = apiProvider;
    }
    
    @Override
    public Object get() {
        // Each call resolves the API service and wraps it in a new AvrRepository.
        return new AvrRepository(apiProvider.get());
    }
}
