/*
 * Serializable response that holds a single boolean field, updated.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BluePushDeviceSystemStatusResult(
    val updated: Boolean,
)
