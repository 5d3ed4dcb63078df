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
        return run(p1?.let { (p1 as? Number)?.let{ BlueCore.BlueCredentialType.forNumber(it.toInt())} ?: (p1 as? String)?.let { BlueCore.BlueCredentialType.valueOf(it) } },
            p2 as? String)
    }
    /**
     * Filters by type and device when given; withPrivateKey attaches the decrypted keys.
     */
    internal suspend fun run(type: BlueCore.BlueCredentialType?, deviceId: String?=null, withPrivateKey:Boolean=false): BlueSDK.BlueIdentitiesList = withContext(sdkService.dispatcher) {
        IdentitiesQueryLambda(deviceId, type, this@BlueAccessGetIdentitiesCommand, withPrivateKey, null)
            .invokeSuspend(Result.success(Unit)) as BlueSDK.BlueIdentitiesList
    }
}
