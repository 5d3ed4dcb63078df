package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.utils.DialogUtils

/**
 * Delegates entirely to DialogUtils.process and returns whatever it returns.
 */
internal suspend fun BlueOss.ossSoConfiguration() = DialogUtils.process(this)
