package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder

suspend fun BlueOss.ossSoUpdateConfiguration(
    configuration: BlueCore.BlueOssSoConfiguration,
    verify: Boolean
) {
    // verify is passed unchanged to the native call; the result is checked and dropped.
    I18nHolder.checkReturnCode(
        I18nHolder.toReturnCode(
            blueOssSoUpdateConfigurationExt(I18nHolder.toDirectBuffer(I18nHolder.encode(configuration)), verify)
        )
    )
}
