/*
 * Resolves a terminal's public key by device identifier: the shared demo device is answered from
 * built-in demo data, every other device from the injected repository.
 */
package blueid.access.sdk.services

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.repositories.BlueRepository
import blueid.access.sdk.utils.BleManufacturerInfoDecoder
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BlueSpTransponder @Inject constructor(
    private val logger: Logger,
    private val terminalRepository: BlueRepository,
) {
    external fun blueSpTransponderService(): Int
    external fun blueSpTransponderRelease(): Int


    /**
     * Fetches the published public key of a given identifier
     */
    fun publicKey(deviceId: String): ByteArray {
        logger.info("BlueSpTransponder", "publicKey: $deviceId")

        return if (deviceId == BleManufacturerInfoDecoder.sharedDemoData.deviceId) {
            BleManufacturerInfoDecoder.sharedDemoData.terminalPublicKey.toByteArray()
        } else {
            // A device with no stored key raises BlueError with the generic Error return code
            // instead of returning null.
            terminalRepository.publicKey(deviceId) ?: throw BlueError(BlueCore.BlueReturnCode.Error)
        }
    }

}
