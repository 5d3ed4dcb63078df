package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder

internal suspend fun BlueOss.provisionOss(blueData: BlueCore.BlueOssSoProvisioningData) {
    // The native result goes through fromNative and unwrap; the function returns Unit.
    I18nHolder.unwrap(
        I18nHolder.fromNative(
            blueOssSoProvisionExt(I18nHolder.toNative(I18nHolder.bluePlain(blueData)))
        )
    )
}
