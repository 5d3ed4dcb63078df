/*
 * Serializable response that carries the provisioning result as one string field.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueProvisioningResponse(val provisioning: String)
