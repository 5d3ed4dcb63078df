package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOssId
import blueid.access.sdk.utils.toReturnCode

/**
 * Performs factory reset of the device associated to the [ossid] instance.
 */
internal class FactoryResetAction(private val factoryReset: Boolean) : (BlueOssId) -> Any? {
    /**
     * The result is converted but not validated, so a failed reset is returned to the caller, not
     * thrown.
     */
    override operator fun invoke(ossid: BlueOssId) = ossid.factoryReset(factoryReset).toReturnCode()
}
