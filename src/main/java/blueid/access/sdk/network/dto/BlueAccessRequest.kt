/*
 * Base type for request objects that must carry an authentication token.
 */
package blueid.access.sdk.network.dto

abstract class BlueAccessRequest{
    abstract val tokenAuthentication: BlueAuthenticationToken
}
