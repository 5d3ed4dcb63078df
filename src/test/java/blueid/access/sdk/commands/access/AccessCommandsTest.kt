/*
 * Tests the access commands directly on the services of a test component, with no native start-up.
 * store() writes two identities and three devices. The tests then call each command's run with
 * arguments shaped the way the plugin passes them, including numbers as Double. Expected results
 * follow from the stored rows: one identity's validity has already started, and the other's starts
 * far in the future. The device-sync test only builds the task list and runs no command.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.Sdk
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.TaskStatus
import blueid.access.sdk.entities.BlueAccessDeviceEntity
import blueid.access.sdk.installTestComponent
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["blueid.access.sdk"])
class AccessCommandsTest {
    /**
     * installTestComponent must run before Sdk.sdkService is read. JUnit creates an instance per
     * test, so each test gets a newly built component.
     */
    private val services = installTestComponent().let { Sdk.sdkService }

    // Maintenance identity "valid" with devices D2 and D1 (an object without a name), NfcWriter identity "future" (not valid yet) with D3
    private fun store() = runBlocking {
        // Every identity is ACTIVATED and differs only by id, role and validity start year.
        fun identity(id: String, role: BlueCredentialType, fromYear: Int) = BlueAccessIdentityEntity(
            id, byteArrayOf(1), role, "org", 1, status = IdentityStatus.ACTIVATED,
            validFrom = BlueCore.BlueLocalTimestamp.newBuilder().setYear(fromYear).setMonth(1).setDate(1).setHours(0).setMinutes(0).setSeconds(0).build()
        )
        services.appDatabase.identityRepository().insertAll(
            identity("valid", BlueCredentialType.Maintenance, 2020), identity("future", BlueCredentialType.NfcWriter, 2999)
        )
        // D1 is stored after D2 and without a name.
        services.appDatabase.deviceRepository().insertAll(
            BlueAccessDeviceEntity("valid", "D2", 2, "door 2"), BlueAccessDeviceEntity("valid", "D1", 1),
            BlueAccessDeviceEntity("future", "D3", 3, "door 3")
        )
    }

    @Test
    fun devicesAreListedOnlyForAnIdentityAlreadyValid() = runBlocking {
        store()
        val command = BlueAccessListDevicesCommand(services)
        // Expected as D1 then D2, the reverse of the order the rows were inserted in.
        assertEquals(listOf("D1", "D2"), command.run("valid", null, null).devicesList.map { it.deviceId })
        // The device rows of an identity not yet valid are not listed.
        assertEquals(0, command.run("future", null, null).devicesCount)
        // A true second argument gives an empty list, even for the valid identity.
        assertEquals(0, command.run("valid", true, null).devicesCount)
        // A missing identity id throws rather than returning an empty list.
        val error = runCatching { command.run(null, null, null) }.exceptionOrNull() as BlueError
        assertEquals(BlueCore.BlueReturnCode.InvalidArguments, error.returnCode)
    }

    @Test
    fun identitiesFilteredByTypeNumberOrNameAndByDevice() = runBlocking {
        store()
        val command = BlueAccessGetIdentitiesCommand(services)
        // Results are sorted so the order in which the command returns identities does not matter.
        suspend fun ids(type: Any?, device: Any?) = command.run(type, device, null).identitiesList.map { it.identityId }.sorted()
        // A JavaScript bridge passes the type number as a Double
        assertEquals(listOf("future"), ids(BlueCredentialType.NfcWriter.number.toDouble(), null))
        // The same type given by name.
        assertEquals(listOf("valid"), ids("Maintenance", null))
        // A device filter alone finds the identity that holds D3.
        assertEquals(listOf("future"), ids(null, "D3"))
        // Both filters combine: the type and D1 match only "valid".
        assertEquals(listOf("valid"), ids("Maintenance", "D1"))
        // With no filters, every stored identity is returned.
        assertEquals(listOf("future", "valid"), ids(null, null))
    }

    @Test
    fun kioskRefreshTakesItsFlagsAndDaysAsNumbers() = runBlocking {
        val command = BlueKioskRefreshTransponderCommand(services)
        // 3 = sync blacklist and events, no dialog; with no card at hand the refresh then fails
        val error = runCatching { command.run(3.0, 7.0, null) }.exceptionOrNull() as BlueError
        assertEquals(BlueCore.BlueReturnCode.Unavailable, error.returnCode)
        // The flags 3.0 turn into three booleans, and 7.0 becomes the Int 7.
        assertEquals(listOf(true, true, false, 7), listOf(command.syncBlacklist, command.syncEvents, command.showDialog, command.minRefreshDays))
    }

    @Test
    fun deviceSyncStepsFollowTheirData() {
        // Only builds the task list for D1 and "valid", with false as the fourth argument; no task
        // is executed.
        val tasks = synchronizeDeviceTasks(BlueAccessSynchronizeDeviceCommand(services), "D1", "valid", false, null)
        // All eleven operations, in this order, whatever is skipped.
        assertEquals(
            listOf(
                ConfigOperation.GetAuthenticationToken, ConfigOperation.GetSystemStatus, ConfigOperation.PushSystemStatus,
                ConfigOperation.GetDeviceConfig, ConfigOperation.UpdateDeviceConfig, ConfigOperation.TimeSync,
                ConfigOperation.WaitRestart, ConfigOperation.PushEventLogs, ConfigOperation.PushSystemLogs,
                ConfigOperation.GetBlacklistEntries, ConfigOperation.DeployBlacklistEntries
            ),
            tasks.map { it.id }
        )
        // Without pushDeviceLogs only the two log pushes are skipped
        assertEquals(
            listOf(ConfigOperation.PushEventLogs, ConfigOperation.PushSystemLogs),
            tasks.filter { it.statusFlow.value == TaskStatus.SKIPPED }.map { it.id }
        )
    }
}
