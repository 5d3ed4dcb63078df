package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder

internal suspend fun BlueOss.provisionOss(blueData: BlueCore.BlueOssSoProvisioningData) {
    // The native result goes through toReturnCode and checkReturnCode; the function returns Unit.
    I18nHolder.checkReturnCode(
        I18nHolder.toReturnCode(
            blueOssSoProvisionExt(I18nHolder.toDirectBuffer(I18nHolder.encode(blueData)))
        )
    )
}
