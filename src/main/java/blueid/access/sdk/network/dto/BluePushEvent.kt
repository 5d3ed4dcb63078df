/*
 * Turns two kinds of protobuf event into one serializable push-event record, filling only the
 * fields each source carries and leaving the rest null. Door events get their credential id from
 * the caller, while device events read the credential id, sequence and command from the message
 * itself.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueCore
import kotlinx.serialization.Serializable

@Serializable
internal data class BluePushEvent(
    val deviceId: String? = null,
    val objectId: Int? = null,
    val eventTime: BlueLocalTimestampDTO,
    val sequenceId: Int? = null,
    val eventId: Int,
    val eventInfo: Int,
    val credentialId: String?,
    val command: String? = null,
) {
    override fun toString(): String =
        "BluePushEvent(deviceId=$deviceId, objectId=$objectId, eventTime=$eventTime, sequenceId=$sequenceId, eventId=$eventId, eventInfo=$eventInfo, credentialId=$credentialId, command=$command)"

    companion object {
        /**
         * The door id fills objectId, and an empty credentialId becomes null, so an empty id and a
         * missing one serialize alike.
         */
        fun fromBlueOssEvent(event: BlueCore.BlueOssSoEvent, credentialId: String) : BluePushEvent =
            BluePushEvent(
                deviceId = null,
                objectId = event.doorId,
                eventTime = BlueLocalTimestampDTO.fromBlueLocalTimestamp(
                    event.eventTime
                ),
                sequenceId = null,
                eventId = event.eventId.number,
                eventInfo = event.eventInfo,
                credentialId = credentialId.ifEmpty { null },
                command = null
            )

        /**
         * Blank credential ids and commands, such as " ", become null, and eventId keeps the
         * enum's number rather than its name.
         */
        fun fromBlueEvent(event: BlueCore.BlueEvent, deviceId: String) : BluePushEvent =
            BluePushEvent(
                deviceId = deviceId,
                objectId = null,
                eventTime = BlueLocalTimestampDTO.fromBlueLocalTimestamp(
                    event.eventTime
                ),
                sequenceId = event.sequenceId,
                eventId = event.eventId.number,
                eventInfo = event.eventInfo,
                credentialId = if (event.credentialId.id.isNullOrBlank()) null else event.credentialId.id,
                command = if (event.command.isNullOrBlank()) null else event.command
            )
    }
}
