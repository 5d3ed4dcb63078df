package blueid.access.sdk.network

import kotlinx.serialization.json.JsonBuilder

/**
 * JSON rules of the backend calls: keys the DTOs do not know are skipped, and properties equal to
 * their defaults are still sent (BlueHardware's "type" is only ever its default).
 */
object JsonSettings {
    val builder: JsonBuilder.() -> Unit = {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
