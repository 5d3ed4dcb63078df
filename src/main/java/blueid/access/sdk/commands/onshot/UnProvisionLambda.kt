/*
 * Calls unProvision on the given OSS id and returns its result.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOssId

internal object UnProvisionLambda : (BlueOssId) -> Any? {
    override fun invoke(ossid: BlueOssId) = ossid.unProvision()
}
