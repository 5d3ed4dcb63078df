/*
 * Factory whose get() builds a fresh KeyStoreCipher on every call.
 */
package blueid.access.sdk.security;

import dagger.internal.Factory;

public final class SecurityKeyFactory implements Factory {

    @Override
    public Object get() {
        return new KeyStoreCipher();
    }
}
