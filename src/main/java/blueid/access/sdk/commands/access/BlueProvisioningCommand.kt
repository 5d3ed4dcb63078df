/*
 * Checks three String arguments, the QR code data, the device id and the reader name, and then
 * runs BlueProvisioningLambda with them on the SDK dispatcher, returning whatever it produces. A
 * wrong argument stops the command with an InvalidArguments BlueError before any provisioning
 * starts. getSystemStatus opens a terminal session with a device and returns the system status it
 * reports.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.StatusAction
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.BlueTerminal
import kotlinx.coroutines.withContext

class BlueProvisioningCommand(sdkService: SocketServices) : BlueAccessCommand(sdkService) {

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        // Each argument must be a non-null String: a value of another type gives an error naming
        // its class, and a null gives one naming String.
        val qrCodeData = arg0 as? String ?: kotlin.run {
            throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                arg0?.let { "Else Invalid argument type: " + it::class.java.simpleName }
                    ?: kotlin.run { "Argument is null for type " + String::class.java.simpleName }
            )
        }
        val deviceId = arg1 as? String ?: kotlin.run {
            throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                arg1?.let { "Else Invalid argument type: " + it::class.java.simpleName }
                    ?: kotlin.run { "Argument is null for type " + String::class.java.simpleName }
            )
        }
        val readerName = arg2 as? String ?: kotlin.run {
            throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                arg2?.let { "Else Invalid argument type: " + it::class.java.simpleName }
                    ?: kotlin.run { "Argument is null for type " + String::class.java.simpleName }
            )
        }
        // Arguments are checked on the caller's context. The provisioning runs on the SDK
        // dispatcher.
        return withContext(sdkService.dispatcher) {
            // The QR code data names the identity; the reader name is the hardware alias used when
            // the terminal reports TestHardware.
            BlueProvisioningLambda(this@BlueProvisioningCommand, readerName, qrCodeData, deviceId)()
        }
    }

    internal suspend fun getSystemStatus(qrCodeData: String, deviceId: String): BlueSystem.BlueSystemStatus {
        // The shared status action is split into the command sent to the device and the timeout
        // for the terminal session.
        val (command, timeout) = StatusAction.instance
        // The block gets the device from runTerminal and sends it the status request carrying the
        // QR code data, and the result of that request is returned.
        return BlueTerminal.runTerminal(deviceId, timeout) { device ->
            systemStatusRequest(device, qrCodeData, command)
        }
    }
}
