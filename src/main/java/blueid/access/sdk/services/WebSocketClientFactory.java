/*
 * Factory that, on each get(), resolves the URL string and service bridge from their providers and
 * passes them, URL first, to a new WebSocketClient.
 */
package blueid.access.sdk.services;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WebSocketClientFactory implements Factory {
    public final Provider<String> urlProvider;
    public final Provider<ServiceBridge> bridgeProvider;
    
    
    public WebSocketClientFactory(Provider<String> urlProvider, Provider<ServiceBridge> bridgeProvider) {
        this.urlProvider = urlProvider;
        this.bridgeProvider = bridgeProvider;
    }
    
    @Override
    public Object get() {
        return new WebSocketClient(urlProvider.get(), bridgeProvider.get());
    }
}
