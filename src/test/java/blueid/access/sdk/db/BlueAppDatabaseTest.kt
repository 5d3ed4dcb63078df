/*
 * Builds a version 1 database file by hand, then opens it with Room so that Migration1To2 and
 * Migration2To3 run. It then checks the migrated row and a round trip through the identity, device
 * and token DAOs. createVersion1File writes the file with the plain SQLite open helper under the
 * name blue-id, the same name Room opens afterwards. The order therefore matters: the file must
 * exist and be closed before Room.databaseBuilder runs. The version 1 row must come out with
 * status AVAILABLE. updateStatusOrInsert must overwrite its name, site, organisation, status and
 * validTo, while validFrom stays null.
 */
package blueid.access.sdk.db

import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import blueid.access.sdk.di.Migration1To2
import blueid.access.sdk.di.Migration2To3
import blueid.access.sdk.entities.BlueAccessDeviceEntity
import blueid.access.sdk.entities.BlueTerminalTokenEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlueAppDatabaseTest {
    private val role = BlueCore.BlueCredentialType.Maintenance

    // A version 1 file: identities without status, devices without deviceStatus.
    private fun createVersion1File() {
        // Version 1 on the callback makes the helper call onCreate for the new file. onUpgrade is
        // empty because this helper only ever creates the file.
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // Starts from the tables createAllTables makes, then replaces identities and
                // devices with their version 1 columns.
                BlueAppDatabaseOpenDelegate(null).createAllTables(db)
                db.execSQL("DROP TABLE identities")
                // This table has no status column; the migrations must add one and fill it for the
                // existing row.
                db.execSQL("CREATE TABLE `identities` (`identityId` TEXT NOT NULL, `encryptedPrivateKey` BLOB NOT NULL, `identityRole` INTEGER NOT NULL, `organisation` TEXT NOT NULL, `siteId` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `receiverName` TEXT, `validFrom` TEXT, `validTo` TEXT, `organisationName` TEXT, `siteName` TEXT, PRIMARY KEY(`identityId`))")
                db.execSQL("DROP TABLE devices")
                db.execSQL("CREATE TABLE `devices` (`identityId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `objectId` INTEGER NOT NULL, `objectName` TEXT, PRIMARY KEY(`identityId`, `deviceId`))")
                // The role is stored as its protobuf enum number, bound as a query argument.
                db.execSQL("INSERT INTO identities (identityId, encryptedPrivateKey, identityRole, organisation, siteId) VALUES ('id-1', x'01', ?, 'org', 1)", arrayOf(role.number))
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .name("blue-id").callback(callback).build()
        // Reading writableDatabase creates the file and runs onCreate. Closing it releases the
        // file before Room opens the same name.
        FrameworkSQLiteOpenHelperFactory().create(configuration).apply { writableDatabase; close() }
    }

    @Test
    fun migratesVersion1AndRoundTripsThroughTheDaos() = runBlocking {
        createVersion1File()
        val database = Room.databaseBuilder(RuntimeEnvironment.getApplication(), BlueAppDatabase::class.java, "blue-id")
            .addMigrations(Migration1To2(), Migration2To3()).allowMainThreadQueries().build()
        val identities = database.identityDao()
        assertEquals(IdentityStatus.AVAILABLE, identities.findById("id-1")!!.status)

        val validTo = BlueCore.BlueLocalTimestamp.newBuilder().setYear(2030).setMonth(12).setDate(31)
            .setHours(23).setMinutes(59).setSeconds(59).build()
        val update = BlueSDK.BlueIdentity.newBuilder().setIdentityId("id-1").setRole(role).setOrganization("org2")
            .setSiteId(9).setSiteName("site").setName("name").setValidTo(validTo).build()
        identities.updateStatusOrInsert(update, IdentityStatus.ACTIVATED)
        val stored = identities.findById("id-1")!!
        assertEquals(listOf("name", 9, "site", "org2", IdentityStatus.ACTIVATED, null, validTo),
            listOf(stored.name, stored.siteId, stored.siteName, stored.organisation, stored.status, stored.validFrom, stored.validTo))

        database.deviceDao().insertAll(BlueAccessDeviceEntity("id-1", "dev-1", 3, "door"))
        assertEquals("id-1", database.deviceDao().getByDeviceId("dev-1")!!.identityId)
        // The identity must be found through the device just inserted, given the same role stored
        // for it.
        assertNotNull(identities.findByDeviceAndIdentityId("id-1", role, "dev-1"))

        val token = byteArrayOf(7, 8)
        database.tokenDao().insertAll(BlueTerminalTokenEntity("dev-1", "OPEN", "id-1", token))
        // assertArrayEquals compares contents, because the array read back from the database is a
        // different instance from token.
        assertArrayEquals(token, database.tokenDao().findEntityTokenWithActionKeyAndIdentityId("dev-1", "OPEN", "id-1")!!.encryptedToken)
        database.close()
    }
}
