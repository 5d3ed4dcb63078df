package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.utils.readOssSoConfiguration

/**
 * Delegates entirely to readOssSoConfiguration and returns whatever it returns.
 */
internal suspend fun BlueOss.ossSoConfiguration() = readOssSoConfiguration()
