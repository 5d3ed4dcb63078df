/*
 * Abstract serializable base for synchronization results, exposing a nullable credential id and a
 * nullable no-refresh flag.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
abstract class BlueSynchronizationResult{
    abstract val credentialId: String?
    abstract val noRefresh: Boolean?
}
