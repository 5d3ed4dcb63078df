/*
 * Enumerates identity states and converts status text into these constants.
 */
package blueid.access.sdk.network.dto

enum class IdentityStatus {
    PENDING,
    AVAILABLE,
    DELIVERED,
    ACTIVATED,
    EXPIRED,
    REVOKED;

    companion object {
        /**
         * Uppercases the input before matching names, so "delivered" yields DELIVERED; unmatched
         * text throws.
         */
        fun fromStatus(status: String): IdentityStatus =
            entries.find { it.name == status.uppercase() }
                ?: throw IllegalArgumentException("Unknown status: $status")
    }

}
