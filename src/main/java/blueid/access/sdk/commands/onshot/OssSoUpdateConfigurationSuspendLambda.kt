package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder

suspend fun BlueOss.ossSoUpdateConfiguration(
    configuration: BlueCore.BlueOssSoConfiguration,
    verify: Boolean
) {
    // verify is passed unchanged to the native call; the result is unwrapped and dropped.
    I18nHolder.unwrap(
        I18nHolder.fromNative(
            blueOssSoUpdateConfigurationExt(I18nHolder.toNative(I18nHolder.bluePlain(configuration)), verify)
        )
    )
}
