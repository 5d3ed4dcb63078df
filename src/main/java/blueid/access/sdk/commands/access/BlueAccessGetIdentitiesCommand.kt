package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.SocketServices

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.withContext

internal class BlueAccessGetIdentitiesCommand(sdkService: SocketServices) :
    BlueAccessCommand(sdkService) {
    /**
     * An unknown number gives a null type through forNumber, while an unknown name makes valueOf
     * throw. Any other p1 type also gives null.
     */
    override suspend fun run(p1: Any?, p2 : Any?, p3 : Any?): BlueSDK.BlueIdentitiesList {
        // The credential type may be given by number or by name
        return run(p1?.let { (p1 as? Int)?.let{ BlueCore.BlueCredentialType.forNumber(it)} ?: (p1 as? String)?.let { BlueCore.BlueCredentialType.valueOf(it) } },
            p2 as? String)
    }
    /**
     * A null deviceId goes out as an empty id. The type is not in the query; the responseObserver
     * setup lambda sets it with expireResponses.
     */
    internal suspend fun run(type: BlueCore.BlueCredentialType?, deviceId: String?=null, withPrivateKey:Boolean=false): BlueSDK.BlueIdentitiesList = withContext(sdkService.dispatcher) {

        return@withContext suspendCoroutine { continuation ->
            lastValueContinuation = continuation
            return@suspendCoroutine sdkService.socket.accessDeviceStub.identities(
                BlueSDK.BlueAccessDeviceIdentityQuery.newBuilder().setId(deviceId ?: "").setWithPrivateKeys(withPrivateKey).build( ),
                sdkService.socket.responseObserver<BlueSDK.BlueIdentitiesList, BlueSDK.BlueAccessDeviceIdentityQuery>(
                    {      it.setType(type).setExpireResponses(true) },
                    continuation,
                    genericObserver(continuation))
            )
        }
    }
}
