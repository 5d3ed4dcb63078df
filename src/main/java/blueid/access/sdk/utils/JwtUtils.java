/*
 * Holds one static JwtClaimsBuilder created when the class loads.
 */
package blueid.access.sdk.utils;

public abstract class JwtUtils {
    public static final JwtClaimsBuilder COMPANION = new JwtClaimsBuilder();

    public JwtUtils() {
    }
}
