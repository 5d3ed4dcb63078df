/*
 * Serializable result with an optional system configuration string that defaults to null when the
 * payload omits it.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueDeviceConfigurationResult(
    val systemConfiguration: String? = null
)
