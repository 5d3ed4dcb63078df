/*
 * Encodes the provisioning data as a message, passes it in a direct buffer to the SO provisioning
 * call, and raises an error through check on a failing return code.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOssId
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.toDirectBuffer
import blueid.access.sdk.utils.encodeMessage
import blueid.access.sdk.utils.toReturnCode
import blueid.access.sdk.utils.check

internal class ProvisionExtAction(private val data: BlueCore.BlueOssSidProvisioningData) : (BlueOssId) -> Unit {
    override operator fun invoke(ossid: BlueOssId) {
        ossid.blueOssSoIdProvisionExt(data.encodeMessage().toDirectBuffer()).toReturnCode().check()
    }
}
