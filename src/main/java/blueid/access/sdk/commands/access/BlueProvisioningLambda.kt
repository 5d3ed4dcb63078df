/*
 * Provisions a terminal for a Maintenance identity. It checks the identity's role, gets an ID
 * token and reads the terminal's system status to settle the hardware type. It probes the AVRINF
 * action to pick the firmware value, then asks the backend for a provisioning payload. The payload
 * is decoded from base64 into a protobuf message and sent to the terminal through the provisioning
 * action. Each step needs the one before it, and any failure aborts the run with an exception.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueCommands
import blueid.access.sdk.core.AvrInfoAction
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.ProvisioningAction
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueHardware
import blueid.access.sdk.network.dto.BlueProvisioningRequest
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.services.IdentityLookupAction
import blueid.access.sdk.utils.DialogUtils
import blueid.access.sdk.utils.I18nHolder
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BlueProvisioningLambda(private val command: BlueProvisioningCommand, private val hardwareName: String, private val identityId: String, private val terminalId: String) {
    suspend operator fun invoke(): String {
        command.sdkService.logger.info("BlueProvisioningCommand", "Running provisioning for hardware: $hardwareName")
        // The lookup result is discarded and serves only as a gate. An identity that is not a
        // Maintenance credential fails with IllegalArgumentException before any token, network or
        // terminal traffic happens.
        command.sdkService.database.identityDao().findByIdAndRole(identityId, BlueCore.BlueCredentialType.Maintenance)
            ?: throw IllegalArgumentException("Invalid identity ID or role: $identityId Identity must be of type Maintenance")
        // Get ID token
        val idToken = withContext(Dispatchers.IO) { IdentityLookupAction(command.sdkService.authIdentityService, identityId).lookup() }

        val terminalStatus = command.getSystemStatus(identityId, terminalId)

        var hardwareType: BlueCore.BlueHardwareType? = terminalStatus.hardwareType
        command.sdkService.logger.info("BlueProvisioningCommand", "Hardware type: $hardwareType, Serial number: ${terminalStatus.serialNumber}")
        // Only a terminal that reports TestHardware falls back to the caller's hardwareName, and
        // any other reported type ignores that name. A name that still parses to TestHardware or
        // UnknownHardware is rejected with InvalidState.
        if (hardwareType == BlueCore.BlueHardwareType.TestHardware) {
            hardwareType = DialogUtils.parseHardwareType(hardwareName)

            command.sdkService.logger.info("BlueProvisioningCommand", "Running provisioning for hardwareType: $hardwareType")
            if (hardwareType == BlueCore.BlueHardwareType.TestHardware || hardwareType == BlueCore.BlueHardwareType.UnknownHardware) {
                throw BlueError(BlueCore.BlueReturnCode.InvalidState, "Invalid hardware type: $hardwareType. Please provide a valid hardware type.")
            }
        }
        // The status may report no type at all, and without one the provisioning request cannot be
        // built.
        if (hardwareType == null) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidState, "Hardware type is not set in the device status.")
        }

        // get Avr Details
        var fw: Int = 1
        // The AVRINF request is made only for its outcome. On success fw stays 1, a NotSupported
        // error sets fw to 2, and any other BlueError aborts provisioning.
        try {
            BlueTerminal.runTerminal(terminalId, AvrInfoAction.timeout) { avrInfoRequest(it, identityId, AvrInfoAction.name) }
        } catch (e: BlueError) {
            if (e.returnCode == BlueCore.BlueReturnCode.NotSupported) {
                command.sdkService.logger.info("BlueProvisioningCommand", "AVRINF action not supported, continuing with provisioning.")
                fw = 2
                // Continue with the rest of the provisioning logic
            } else {
                // Re-throw other errors
                throw e
            }
        }
        // If the status carries no serial number, a fixed fallback string is sent so the request
        // always has one.
        var serialNumber = terminalStatus.serialNumber ?: "00000000000000000000"
        val provisioningResponse =
            command.sdkService.apiService.getProvisioning(
                idToken, BlueProvisioningRequest(
                    "uundzlocks", BlueHardware(
                        hardwareType,
                        fw,
                        serialNumber
                    )
                )
            )
        val provisioning = provisioningResponse.successResultOtherWiseThrow().provisioning

        val provisioningProto: BlueSystem.BlueSystemProvisioning
        try {
            // The provisioning field is base64 text. The bytes are parsed as one length-prefixed
            // BlueSystemProvisioning via reflection on parseDelimitedFrom. Any decoding,
            // reflection or cast failure becomes InvalidArguments, including a null result from
            // empty input.
            val decodedBytes = I18nHolder.decodeBase64(provisioning)
            provisioningProto =
                BlueSystem.BlueSystemProvisioning::class.java.getDeclaredMethod(
                    "parseDelimitedFrom",
                    InputStream::class.java
                ).invoke(null, ByteArrayInputStream(decodedBytes)) as BlueSystem.BlueSystemProvisioning
        } catch (e: Throwable) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
        }
        // Perform the commissioning step using the provisioning data
        BlueCommands.blueTerminalRunDataVoid(
            identityId, terminalId, 30L, ProvisioningAction.instance.name, provisioningProto
        )

        // The device ID is taken from the decoded provisioning message, not from anything the
        // terminal sent back.
        val deviceId = provisioningProto.deviceId
        command.sdkService.logger.info("BlueProvisioningCommand", "Provisioning successful: $provisioningProto")
        return I18nHolder.i18n.provisioningDone.format(deviceId)
    }
}
