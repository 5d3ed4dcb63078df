package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueHardwareType
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.pb.BlueSystem.BlueSystemAVRInfo
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.utils.DialogUtils

/**
 * Checks if a new AVR firmware version is available for the given hardware type.
 *
 * ## What it does
 * Resolves the hardware type from the given string and queries the AVR fetch service for the
 * firmware version available for it.
 *
 * ## Supported hardware types
 * TestHardware and UnknownHardware will throw an error.
 *
 * ## Arguments
 * [0] hardwareType — Any? (expected [String])
 *
 * ## Returns
 * [BlueSystem.BlueSystemAVRInfo] containing the firmware version (vermaj, vermin, buildnr).
 *
 * ## Errors
 * - Invalid argument (null or not a [String])
 * - Invalid hardware type (TestHardware, UnknownHardware, or unrecognized string)
 * - Errors of the AVR fetch service
 */
class BlueCheckIfAVRUpdateAvailableCommand(sdkService: SocketServices) : BlueAccessCommand(sdkService) {
    /**
     * Executes the AVR update availability check.
     *
     * @param hardwareType Expected [String].
     */
    override suspend fun run(
        hardwareType: Any?,
        unusedArg1: Any?,
        unusedArg2: Any?,
    ): BlueSystem.BlueSystemAVRInfo {
        // A null or non-String argument fails here, before any hardware lookup.
        val converted: String = parseArgument(hardwareType)
        // An unrecognized string resolves to null and is reported as InvalidState.
        val blueHardwareType =
            DialogUtils.parseHardwareType(converted)
                ?: throw BlueError(BlueReturnCode.InvalidState, "Invalid hardware type: $converted")

        // These two types do resolve, but they are rejected before the fetch service is ever
        // queried.
        if (blueHardwareType == BlueHardwareType.TestHardware || blueHardwareType == BlueHardwareType.UnknownHardware) {
            throw BlueError(BlueReturnCode.InvalidState, "AVR updates are not available for hardware type: $converted")
        }

        // The enum name is the lookup key. Fetch-service errors propagate unchanged.
        return sdkService.avrFetchService.findLatestAvr(blueHardwareType.name).let {
            BlueSystemAVRInfo.newBuilder()
                .setVermaj(it.major)
                .setVermin(it.minor)
                .setBuildnr(it.build)
                .build()
        }
    }
}
