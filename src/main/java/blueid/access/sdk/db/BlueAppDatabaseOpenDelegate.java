/*
 * Creates, drops, checks and opens the Room schema (version 3) behind BlueAppDatabase_Impl,
 * covering eight tables of credentials, devices, terminal keys and tokens, access tokens,
 * settings, identities and identity JWTs. The Room open helper calls these hooks: createAllTables
 * and onCreate for a new file, dropAllTables on a destructive migration, onPreMigrate and
 * onPostMigrate around migrations, onValidateSchema to compare the live tables with the expected
 * layout, and onOpen each time the database is opened. The lifecycle methods forward to callback
 * lists that the shared appDatabase returns, and onOpen also hands it the opened database and sets
 * up its invalidation tracker.
 */
package blueid.access.sdk.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class BlueAppDatabaseOpenDelegate extends RoomOpenHelper.Delegate {
    /**
     * The database implementation whose callback lists and setup routines every lifecycle hook
     * reaches through the static BlueAppDatabase_Impl accessors.
     */
    public final BlueAppDatabase_Impl appDatabase;

    public BlueAppDatabaseOpenDelegate(BlueAppDatabase_Impl blueAppDatabase_Impl) {
        // Passes schema version 3 to the Room delegate, which the open helper uses to decide
        // whether creation or migration is needed.
        super(3);
        this.appDatabase = blueAppDatabase_Impl;
    }

    public final void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes each statement a no-op for a table already present. Each column's
        // type, NOT NULL flag and key order here must match the matching map in onValidateSchema,
        // or validation fails on the next open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `credentials` (`id` TEXT NOT NULL, `siteId` INTEGER NOT NULL, `identityId` TEXT NOT NULL, `organisationId` TEXT, `accessType` TEXT, `activatedAt` TEXT, `updatedAt` TEXT, `invalidatedAt` TEXT, `revokedAt` TEXT, `validTo` TEXT, `createdAt` TEXT, PRIMARY KEY(`id`))");
        // The composite key is (identityId, deviceId), so one device id can be stored once per
        // identity.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`identityId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `objectId` INTEGER NOT NULL, `objectName` TEXT, `deviceStatus` TEXT, PRIMARY KEY(`identityId`, `deviceId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `terminalPublicKeys` (`key` TEXT NOT NULL, `identityId` TEXT NOT NULL, `encryptedPublicKey` BLOB NOT NULL, PRIMARY KEY(`key`, `identityId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `terminalTokens` (`deviceId` TEXT NOT NULL, `action` TEXT NOT NULL, `identityId` TEXT NOT NULL, `encryptedToken` BLOB NOT NULL, PRIMARY KEY(`deviceId`, `action`, `identityId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `accessTokens` (`credentialId` TEXT NOT NULL, `token` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, PRIMARY KEY(`credentialId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ossSettings` (`identityId` TEXT NOT NULL, `encryptedOssSoSettings` BLOB, `encryptedOssSidSettings` BLOB, PRIMARY KEY(`identityId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `identities` (`identityId` TEXT NOT NULL, `encryptedPrivateKey` BLOB NOT NULL, `identityRole` INTEGER NOT NULL, `organisation` TEXT NOT NULL, `siteId` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `receiverName` TEXT, `validFrom` TEXT, `validTo` TEXT, `organisationName` TEXT, `siteName` TEXT, `status` TEXT NOT NULL, PRIMARY KEY(`identityId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `identitiesjwt` (`identityId` TEXT NOT NULL, `jwt` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, PRIMARY KEY(`identityId`))");
        // Room's bookkeeping table, kept outside the eight data tables so dropAllTables leaves it
        // in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed row id 42 keeps exactly one identity-hash row,
        // overwriting any earlier value rather than adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ce50f9a44877f1e4389e2c891989f3a6')");
    }

    /**
     * Removes the eight data tables but not room_master_table, then tells the
     * destructive-migration callbacks that the data is gone.
     */
    public final void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `credentials`");
        _db.execSQL("DROP TABLE IF EXISTS `devices`");
        _db.execSQL("DROP TABLE IF EXISTS `terminalPublicKeys`");
        _db.execSQL("DROP TABLE IF EXISTS `terminalTokens`");
        _db.execSQL("DROP TABLE IF EXISTS `accessTokens`");
        _db.execSQL("DROP TABLE IF EXISTS `ossSettings`");
        _db.execSQL("DROP TABLE IF EXISTS `identities`");
        _db.execSQL("DROP TABLE IF EXISTS `identitiesjwt`");
        // A null list means no callbacks were registered, so the loop is skipped; the same null
        // check guards onCreate and onOpen.
        List mCallbacks = BlueAppDatabase_Impl.callbacksForDestructiveMigration(this.appDatabase);
        if (mCallbacks != null) {
            Iterator it = mCallbacks.iterator();
            while (it.hasNext()) {
                ((RoomDatabase.Callback) it.next()).onDestructiveMigration(_db);
            }
        }
    }

    /**
     * Runs after createAllTables on a fresh database and only notifies the registered create
     * callbacks; the tables already exist at this point.
     */
    public final void onCreate(SupportSQLiteDatabase _db) {
        List mCallbacks = BlueAppDatabase_Impl.callbacksForCreate(this.appDatabase);
        if (mCallbacks != null) {
            Iterator it = mCallbacks.iterator();
            while (it.hasNext()) {
                ((RoomDatabase.Callback) it.next()).onCreate(_db);
            }
        }
    }

    public final void onOpen(SupportSQLiteDatabase _db) {
        // Attaching the database and initialising the invalidation tracker come before the open
        // callbacks, so those callbacks run against an implementation that already holds this
        // handle.
        BlueAppDatabase_Impl.attachDatabase(this.appDatabase, _db);
        BlueAppDatabase_Impl.initInvalidationTracker(this.appDatabase, _db);
        List mCallbacks = BlueAppDatabase_Impl.callbacksForOpen(this.appDatabase);
        if (mCallbacks != null) {
            Iterator it = mCallbacks.iterator();
            while (it.hasNext()) {
                ((RoomDatabase.Callback) it.next()).onOpen(_db);
            }
        }
    }

    /**
     * Removes full-text-search sync triggers from the database before any migration steps run.
     */
    public final void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
    }

    public final void onPostMigrate(SupportSQLiteDatabase _db) {
    }

    /**
     * Checks the eight tables in a fixed order and returns a failed result at the first mismatch,
     * so tables after it are not read; a result of true with no message is returned only when all
     * eight match.
     */
    public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Initial capacity equals the column count of the table (11 here, 13 for identities, 3 for
        // accessTokens and so on).
        HashMap hashMap = new HashMap(11);
        // Column arguments are name, declared type, not-null flag, position in the primary key (0
        // for a non-key column, else its 1-based place), default value, and a creation-source flag
        // of 1. Here id is the only key column, so it holds position 1.
        hashMap.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        hashMap.put("siteId", new TableInfo.Column("siteId", "INTEGER", true, 0, null, 1));
        hashMap.put("identityId", new TableInfo.Column("identityId", "TEXT", true, 0, null, 1));
        hashMap.put("organisationId", new TableInfo.Column("organisationId", "TEXT", false, 0, null, 1));
        hashMap.put("accessType", new TableInfo.Column("accessType", "TEXT", false, 0, null, 1));
        hashMap.put("activatedAt", new TableInfo.Column("activatedAt", "TEXT", false, 0, null, 1));
        hashMap.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, 1));
        hashMap.put("invalidatedAt", new TableInfo.Column("invalidatedAt", "TEXT", false, 0, null, 1));
        hashMap.put("revokedAt", new TableInfo.Column("revokedAt", "TEXT", false, 0, null, 1));
        hashMap.put("validTo", new TableInfo.Column("validTo", "TEXT", false, 0, null, 1));
        hashMap.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, 1));
        // The two empty sets declare that no foreign keys and no indices are expected; adding
        // either to the table means adding it here too.
        TableInfo tableInfo = new TableInfo("credentials", hashMap, new HashSet(0), new HashSet(0));
        // Reads the table's actual columns, keys and indices from the open database for
        // comparison.
        TableInfo read = TableInfo.read(_db, "credentials");
        if (!tableInfo.equals(read)) {
            // The message names the table and its entity class and prints both the expected and
            // the found layouts, so a mismatch can be traced to the exact column.
            return new RoomOpenHelper.ValidationResult(false, "credentials(blueid.access.sdk.entities.BlueAccessCredentialEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
        }
        HashMap hashMap2 = new HashMap(5);
        hashMap2.put("identityId", new TableInfo.Column("identityId", "TEXT", true, 1, null, 1));
        // Key positions 1 and 2 must follow the order identityId, deviceId in the CREATE
        // statement's PRIMARY KEY clause.
        hashMap2.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 2, null, 1));
        hashMap2.put("objectId", new TableInfo.Column("objectId", "INTEGER", true, 0, null, 1));
        hashMap2.put("objectName", new TableInfo.Column("objectName", "TEXT", false, 0, null, 1));
        hashMap2.put("deviceStatus", new TableInfo.Column("deviceStatus", "TEXT", false, 0, null, 1));
        TableInfo tableInfo2 = new TableInfo("devices", hashMap2, new HashSet(0), new HashSet(0));
        TableInfo read2 = TableInfo.read(_db, "devices");
        if (!tableInfo2.equals(read2)) {
            return new RoomOpenHelper.ValidationResult(false, "devices(blueid.access.sdk.entities.BlueAccessDeviceEntity).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
        }
        HashMap hashMap3 = new HashMap(3);
        hashMap3.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        hashMap3.put("identityId", new TableInfo.Column("identityId", "TEXT", true, 2, null, 1));
        hashMap3.put("encryptedPublicKey", new TableInfo.Column("encryptedPublicKey", "BLOB", true, 0, null, 1));
        TableInfo tableInfo3 = new TableInfo("terminalPublicKeys", hashMap3, new HashSet(0), new HashSet(0));
        TableInfo read3 = TableInfo.read(_db, "terminalPublicKeys");
        if (!tableInfo3.equals(read3)) {
            return new RoomOpenHelper.ValidationResult(false, "terminalPublicKeys(blueid.access.sdk.entities.BlueTerminalPublicKeyEntity).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
        }
        HashMap hashMap4 = new HashMap(4);
        // Three-part key: deviceId is position 1, action 2 and identityId 3, matching PRIMARY
        // KEY(deviceId, action, identityId); changing the clause order without these numbers makes
        // validation fail.
        hashMap4.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, 1));
        hashMap4.put("action", new TableInfo.Column("action", "TEXT", true, 2, null, 1));
        hashMap4.put("identityId", new TableInfo.Column("identityId", "TEXT", true, 3, null, 1));
        hashMap4.put("encryptedToken", new TableInfo.Column("encryptedToken", "BLOB", true, 0, null, 1));
        TableInfo tableInfo4 = new TableInfo("terminalTokens", hashMap4, new HashSet(0), new HashSet(0));
        TableInfo read4 = TableInfo.read(_db, "terminalTokens");
        if (!tableInfo4.equals(read4)) {
            return new RoomOpenHelper.ValidationResult(false, "terminalTokens(blueid.access.sdk.entities.BlueTerminalTokenEntity).\n Expected:\n" + tableInfo4 + "\n Found:\n" + read4);
        }
        HashMap hashMap5 = new HashMap(3);
        // credentialId alone is the key, so each credential holds at most one stored token row.
        hashMap5.put("credentialId", new TableInfo.Column("credentialId", "TEXT", true, 1, null, 1));
        hashMap5.put("token", new TableInfo.Column("token", "TEXT", true, 0, null, 1));
        hashMap5.put("expiresAt", new TableInfo.Column("expiresAt", "INTEGER", true, 0, null, 1));
        TableInfo tableInfo5 = new TableInfo("accessTokens", hashMap5, new HashSet(0), new HashSet(0));
        TableInfo read5 = TableInfo.read(_db, "accessTokens");
        if (!tableInfo5.equals(read5)) {
            return new RoomOpenHelper.ValidationResult(false, "accessTokens(blueid.access.sdk.entities.BlueAccessTokenEntity).\n Expected:\n" + tableInfo5 + "\n Found:\n" + read5);
        }
        HashMap hashMap6 = new HashMap(3);
        hashMap6.put("identityId", new TableInfo.Column("identityId", "TEXT", true, 1, null, 1));
        // Both settings blobs allow null (not-null flag false), matching the CREATE statement
        // where only identityId is NOT NULL.
        hashMap6.put("encryptedOssSoSettings", new TableInfo.Column("encryptedOssSoSettings", "BLOB", false, 0, null, 1));
        hashMap6.put("encryptedOssSidSettings", new TableInfo.Column("encryptedOssSidSettings", "BLOB", false, 0, null, 1));
        TableInfo tableInfo6 = new TableInfo("ossSettings", hashMap6, new HashSet(0), new HashSet(0));
        TableInfo read6 = TableInfo.read(_db, "ossSettings");
        if (!tableInfo6.equals(read6)) {
            return new RoomOpenHelper.ValidationResult(false, "ossSettings(blueid.access.sdk.entities.BlueOssSettingsEntity).\n Expected:\n" + tableInfo6 + "\n Found:\n" + read6);
        }
        HashMap hashMap7 = new HashMap(13);
        // The identities table has 13 columns; name through siteName allow null, while status and
        // the earlier columns must be present.
        hashMap7.put("identityId", new TableInfo.Column("identityId", "TEXT", true, 1, null, 1));
        hashMap7.put("encryptedPrivateKey", new TableInfo.Column("encryptedPrivateKey", "BLOB", true, 0, null, 1));
        hashMap7.put("identityRole", new TableInfo.Column("identityRole", "INTEGER", true, 0, null, 1));
        hashMap7.put("organisation", new TableInfo.Column("organisation", "TEXT", true, 0, null, 1));
        hashMap7.put("siteId", new TableInfo.Column("siteId", "INTEGER", true, 0, null, 1));
        hashMap7.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        hashMap7.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        hashMap7.put("receiverName", new TableInfo.Column("receiverName", "TEXT", false, 0, null, 1));
        hashMap7.put("validFrom", new TableInfo.Column("validFrom", "TEXT", false, 0, null, 1));
        hashMap7.put("validTo", new TableInfo.Column("validTo", "TEXT", false, 0, null, 1));
        hashMap7.put("organisationName", new TableInfo.Column("organisationName", "TEXT", false, 0, null, 1));
        hashMap7.put("siteName", new TableInfo.Column("siteName", "TEXT", false, 0, null, 1));
        hashMap7.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        TableInfo tableInfo7 = new TableInfo("identities", hashMap7, new HashSet(0), new HashSet(0));
        TableInfo read7 = TableInfo.read(_db, "identities");
        if (!tableInfo7.equals(read7)) {
            return new RoomOpenHelper.ValidationResult(false, "identities(blueid.access.sdk.entities.BlueAccessIdentityEntity).\n Expected:\n" + tableInfo7 + "\n Found:\n" + read7);
        }
        HashMap hashMap8 = new HashMap(3);
        // Like accessTokens, identitiesjwt keeps one row per key, here identityId, with a non-null
        // token and expiry.
        hashMap8.put("identityId", new TableInfo.Column("identityId", "TEXT", true, 1, null, 1));
        hashMap8.put("jwt", new TableInfo.Column("jwt", "TEXT", true, 0, null, 1));
        hashMap8.put("expiresAt", new TableInfo.Column("expiresAt", "INTEGER", true, 0, null, 1));
        TableInfo tableInfo8 = new TableInfo("identitiesjwt", hashMap8, new HashSet(0), new HashSet(0));
        TableInfo read8 = TableInfo.read(_db, "identitiesjwt");
        if (!tableInfo8.equals(read8)) {
            return new RoomOpenHelper.ValidationResult(false, "identitiesjwt(blueid.access.sdk.entities.BlueAccessIdentityJWT).\n Expected:\n" + tableInfo8 + "\n Found:\n" + read8);
        }
        // Reached only after all eight comparisons pass; the null message signals that there is no
        // error to report.
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
