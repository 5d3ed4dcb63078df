package blueid.access.sdk.utils

import blueid.access.sdk.data.BlueServiceData

/**
 * Get the blueServiceData from native code.
 */
external fun getServiceData(): BlueServiceData
