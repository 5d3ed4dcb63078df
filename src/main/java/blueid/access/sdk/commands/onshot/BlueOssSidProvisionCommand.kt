/*
 * Parses settings and provisioning data from untyped arguments, then runs a ProvisionExtAction
 * carrying that data through executeOssSoIdNfc. The untyped run validates and converts the
 * arguments. The typed run does the NFC work and can be called directly with a message that is
 * already built.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream
import blueid.access.sdk.commands.onshot.NfcExecutor.Companion.executeOssSoIdNfc

/**
 * Command wrapper for "BlueOssSidProvision".
 */
class BlueOssSidProvisionCommand : BlueAsyncCommand {
    override suspend fun run(rawSettings: Any?, rawProvisioningData: Any?, extra: Any?): Any {
        val settings = getArgumentFromType(rawSettings, BlueCore.BlueOssSidSettings::class.java)
        // Accepts the message itself or its length-delimited protobuf bytes
        val provisioningData: BlueCore.BlueOssSidProvisioningData = when {
            // Settings may stay null, but provisioning data is mandatory.
            rawProvisioningData == null -> throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                "Argument is null for type ${BlueCore.BlueOssSidProvisioningData::class.simpleName}"
            )
            rawProvisioningData is BlueCore.BlueOssSidProvisioningData -> rawProvisioningData
            // Bytes are parsed by reflection through the static parseDelimitedFrom, so they must
            // begin with a varint length prefix, as writeDelimitedTo writes. For an empty array
            // parseDelimitedFrom returns null, and the non-null cast then throws.
            Message::class.java.isAssignableFrom(BlueCore.BlueOssSidProvisioningData::class.java)
                    && rawProvisioningData is ByteArray ->
                BlueCore.BlueOssSidProvisioningData::class.java
                    .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                    .invoke(null, ByteArrayInputStream(rawProvisioningData)) as BlueCore.BlueOssSidProvisioningData
            else -> throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                "Else Invalid argument type: ${rawProvisioningData::class.simpleName}"
            )
        }

        return run(settings, provisioningData)
    }

    suspend fun run(settings: BlueCore.BlueOssSidSettings?, provisioningData: BlueCore.BlueOssSidProvisioningData) {
        executeOssSoIdNfc(
            settings,
            ProvisionExtAction(provisioningData)
        )
    }
}
