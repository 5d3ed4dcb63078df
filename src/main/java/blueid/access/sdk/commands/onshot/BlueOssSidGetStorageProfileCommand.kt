/*
 * Checks that a transponder type was given and parses an optional provisioning configuration. It
 * then returns the storage profile that a StorageProfileDecoder produces through
 * executeOssSoIdNfc, with null settings.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.commands.onshot.NfcExecutor.Companion.executeOssSoIdNfc

/**
 * Command wrapper for "BlueOssSidGetStorageProfile".
 */
class BlueOssSidGetStorageProfileCommand : BlueAsyncCommand {
    override suspend fun run(
        rawTransponderType: Any?,
        rawConfiguration: Any?,
        extra: Any?
    ): BlueCore.BlueOssSoStorageProfile? {
        // The transponder type may be given by number or by enum name; only its validity is checked
        val numericType = getArgumentFromType(rawTransponderType, Int::class.javaObjectType)
        // A number that forNumber does not map falls through to the string path, the same as a
        // non-number.
        if (numericType == null || BlueCore.BlueTransponderType.forNumber(numericType) == null) {
            // A non-string here, including null, raises InvalidArguments.
            val enumType = rawTransponderType as? String ?: throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                "Transponder type is required in BlueOssSoGetStorageProfileCommand"
            )

            // The result is discarded. valueOf throws IllegalArgumentException for an unknown
            // name, and that exception is the whole check.
            BlueCore.BlueTransponderType.valueOf(enumType)
        }

        val configuration = getArgumentFromType(rawConfiguration, BlueCore.BlueOssSoProvisioningConfiguration::class.java)

        // The transponder type goes no further, and only the configuration reaches the decoder.
        return executeOssSoIdNfc(
            null,
            StorageProfileDecoder(configuration)
        )
    }
}
