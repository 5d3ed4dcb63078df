package blueid.access.sdk.utils

import blueid.access.sdk.data.BlueServiceData

/**
 * Get the blueServiceData from native code.
 */
external fun getServiceData(): BlueServiceData

/**
 * The BLE identifiers (company id, service, TX, RX and advertising UUIDs, beacon UUID) of the
 * native library.
 */
@get:JvmName("serviceData")
val serviceData: BlueServiceData get() = getServiceData()
