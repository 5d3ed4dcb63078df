/*
 * Holds one shared SecurityKeyFactory instance that callers can reuse.
 */
package blueid.access.sdk.security;

public abstract class SecurityFactories {
    public static final SecurityKeyFactory factory = new SecurityKeyFactory();
}
