/*
 * Declares an empty class with no members or behavior.
 */
package blueid.access.sdk.utils

class JwtClaimsBuilder {
    /* NOP */
}
