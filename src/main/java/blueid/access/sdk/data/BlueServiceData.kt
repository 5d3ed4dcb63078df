package blueid.access.sdk.data

import android.os.ParcelUuid
import blueid.access.sdk.utils.expandUuid
import java.util.UUID

/**
 * Construct Blue service data.
 *
 * @property companyID The reference number to a company / SIG that administers allocation of manufacturer specific data.
 * @property serviceUUID The service UUID.
 * @property advertisingUUID The advertising UUID
 * @property txUUID The TX UUID;
 */
data class BlueServiceData(
    val companyID: String,
    val serviceUUID: String,
    val advertisingUUID: String,
    val txUUID: String,
    val rxUUID: String,
    val beaconUUID: String
) {
    /**
     * Parsed on every access after expandUuid; an unparseable string throws
     * IllegalArgumentException.
     */
    val serviceParcelUuid: ParcelUuid
        get() = ParcelUuid.fromString(serviceUUID.expandUuid)

    val iBeaconUUID: UUID
        get() = UUID.fromString(beaconUUID)

    /**
     * Strips only a leading "0x"; a value without it comes back unchanged.
     */
    val plainCompanyId: String
        get() = companyID.removePrefix("0x")

    val plainServiceId: String
        get() = serviceUUID.removePrefix("0x")
}
