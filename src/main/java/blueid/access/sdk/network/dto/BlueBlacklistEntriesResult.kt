/*
 * Carries blacklist entries as a single string, encoded and decoded by kotlinx.serialization.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueBlacklistEntriesResult(val blacklistEntries: String) {
    override fun toString(): String {
        return "BlueBlacklistEntriesResult(blacklistEntries=$blacklistEntries)"
    }
}
