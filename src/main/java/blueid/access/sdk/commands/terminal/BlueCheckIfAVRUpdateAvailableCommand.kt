/*
 * Looks up the newest AVR release for the hardware alias passed in arg1 and returns its major,
 * minor and build numbers as a BlueSystemAVRInfo. An alias that parses to no hardware type raises
 * BlueError with InvalidState; arg2 and arg3 are ignored.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.SocketServices

class BlueCheckIfAVRUpdateAvailableCommand(sdkService: SocketServices) : blueid.access.sdk.BlueAccessCommand(sdkService) {

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?) : blueid.access.sdk.pb.BlueSystem.BlueSystemAVRInfo {
        val avrHardwareAlias: String = blueid.access.sdk.commands.access.parseArgument<String>(arg1)
        val avrHardwareType = blueid.access.sdk.utils.DialogUtils.parseHardwareType(avrHardwareAlias)
                ?: throw blueid.access.sdk.core.BlueError(blueid.access.sdk.pb.BlueCore.BlueReturnCode.InvalidState, "Invalid hardware type: $avrHardwareAlias")

        // The fetch service is queried with the parsed type's enum name, not the raw alias text.
        val avrInfo: blueid.access.sdk.network.dto.AVRInfo = sdkService.avrFetchService.findLatestAvr(avrHardwareType.name)

        return BlueSystem.BlueSystemAVRInfo.newBuilder()
            .setVermaj(avrInfo.major)
            .setVermin(avrInfo.minor)
            .setBuildnr(avrInfo.build)
            .build()
    }
}
