/*
 * Factory that builds a new NetworkMonitor from the Context its provider supplies at each get().
 */
package blueid.access.sdk.services;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NetworkMonitorFactory implements Factory {

    public final Provider<Context> contextProvider;

    public NetworkMonitorFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }
    
    @Override
    public Object get() {
        return new NetworkMonitor(contextProvider.get());
    }
}
