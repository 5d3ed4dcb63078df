/*
 * Fetches the AVR entries, grouped by hardware type, and picks the newest one for a given type.
 * loadAvrs fetches the map once and keeps it in a field. findLatestAvr goes through loadAvrs,
 * matches the type ignoring case, and ranks that type's entries with a chain of version
 * comparators.
 */
package blueid.access.sdk.services

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.BlueApiService
import blueid.access.sdk.network.dto.AVRInfo
import blueid.access.sdk.pb.BlueCore.BlueReturnCode

internal class AvrRepository(private val apiService: BlueApiService) {
    private var avrCache: Map<String, List<AVRInfo>> = emptyMap()

    suspend fun loadAvrs(): Map<String, List<AVRInfo>> {
        // An empty map counts as not loaded, so an empty reply from the server leads to a new
        // request on every call.
        if (avrCache.isEmpty()) {
            // When the system property is set, its value replaces the built-in list address.
            avrCache = apiService.getAllAVRs(System.getProperty(AVR_JSON_URL_PROPERTY, AVR_JSON_URL)!!)
                .successResultOtherWiseThrow()
        }
        return avrCache
    }

    suspend fun findLatestAvr(avrType: String): AVRInfo {
        val allAvrs = loadAvrs()
        val hardwareType = avrType.lowercase()
        // Keys are matched ignoring case, so "ABC" finds an entry stored under "abc". The
        // lowercased name is used only in the error text.
        val avrs = allAvrs.entries.firstOrNull {
            it.key.equals(avrType, ignoreCase = true)
        }?.value ?: throw BlueError(
            BlueReturnCode.InvalidState,
            "No AVR available for hardware type: $hardwareType"
        )

        // If a type is present but its list is empty, maxWithOrNull gives null, which leads to the
        // second InvalidState error.
        return avrs.maxWithOrNull(
            BuildVersionComparator(
                MinorVersionComparator(MajorVersionComparator())
            )
        ) ?: throw BlueError(
            BlueReturnCode.InvalidState,
            "There is no AVR available to upgrade"
        )
    }

    companion object {
        private const val AVR_JSON_URL = "https://firmware.example/main/avrs.json"
        /** A system property that names another address for the AVR list. */
        const val AVR_JSON_URL_PROPERTY = "blueid.avrListUrl"
    }
}
