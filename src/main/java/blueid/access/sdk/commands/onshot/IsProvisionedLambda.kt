/*
 * Suspend function object returning whether the given BlueOss reports being provisioned.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss

class IsProvisionedLambda : suspend (BlueOss) -> Boolean {
    override suspend operator fun invoke(oss: BlueOss): Boolean {
        return oss.isProvisioned
    }
}
