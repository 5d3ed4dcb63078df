/*
 * Serializable record of a major/minor/build version number paired with a URL string.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AVRInfo(
    val major: Int,
    val minor: Int,
    val build: Int,
    val url: String
) {
    override fun toString(): String {
        return "AVRInfo(major=$major, minor=$minor, build=$build, url=$url)"
    }
}
