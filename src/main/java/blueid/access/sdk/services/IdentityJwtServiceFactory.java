/*
 * Dagger factory for IdentityJwtService over two providers, the app database and the security
 * component. The constructor only stores them, and each get() resolves the database first, then
 * the security component, and builds a new service.
 */
package blueid.access.sdk.services;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.security.SecurityComponent;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IdentityJwtServiceFactory implements Factory {
    public final Provider<BlueAppDatabase> databaseProvider;
    public final Provider<SecurityComponent> securityProvider;
    public IdentityJwtServiceFactory(Provider<BlueAppDatabase> databaseProvider, Provider<SecurityComponent> securityProvider) {
        this.databaseProvider = databaseProvider;
        this.securityProvider = securityProvider;
    }
    @Override
    public Object get() {
        // Both providers are resolved on every call, so each IdentityJwtService gets whatever
        // instances they return then.
        return new IdentityJwtService(databaseProvider.get(), securityProvider.get());
    }
}
