/*
 * Factory-resets a given BlueOss with the stored flag, then converts and checks the native status
 * code.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.utils.I18nHolder

class FactoryResetLambda(val enabled: Boolean) : suspend (BlueOss) -> Int {
    override suspend operator fun invoke(it: BlueOss): Int {
        return I18nHolder.checkReturnCode(I18nHolder.toReturnCode(it.factoryReset(enabled)))
    }

}
