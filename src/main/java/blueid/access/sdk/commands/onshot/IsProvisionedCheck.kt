package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOssId

/**
 * Retrieves whether the device associated to the [ossid] instance is provisioned.
 */
internal object IsProvisionedCheck : (BlueOssId) -> Boolean {
    /**
     * This has no state, so one shared instance serves every caller.
     */
    override operator fun invoke(ossid: BlueOssId) = ossid.isProvisioned
}
