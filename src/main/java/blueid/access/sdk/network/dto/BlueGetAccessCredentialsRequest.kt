/*
 * Serializable request whose only field supplies the inherited tokenAuthentication from
 * BlueAccessRequest.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal class BlueGetAccessCredentialsRequest(
    override val tokenAuthentication: BlueAuthenticationToken
) : BlueAccessRequest()
