/*
 * Room database implementation: createOpenHelper wires a RoomOpenHelper with
 * BlueAppDatabaseOpenDelegate into the configured SQLite helper factory, createInvalidationTracker
 * watches eight tables, and clearAllTables empties those same eight. Each DAO getter builds its
 * DAO on first call, passing this database, and caches it in a volatile field, taking a lock on
 * this object only while the field is still null. The static helpers hand the inherited callback
 * list, database handle and tracker setup to code outside the class.
 */
package blueid.access.sdk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import blueid.access.sdk.db.dao.CredentialDao;
import blueid.access.sdk.db.dao.DaoMarker;
import blueid.access.sdk.db.dao.DeviceDaoImpl;
import blueid.access.sdk.db.dao.DeviceRepository;
import blueid.access.sdk.db.dao.IdentityDaoImpl;
import blueid.access.sdk.db.dao.IdentityJwtDao;
import blueid.access.sdk.db.dao.IdentityJwtDaoImpl;
import blueid.access.sdk.db.dao.IdentityRepository;
import blueid.access.sdk.db.dao.OssSettingsDao;
import blueid.access.sdk.db.dao.OssSettingsDaoImpl;
import blueid.access.sdk.db.dao.SettingsDao;
import blueid.access.sdk.db.dao.TerminalPublicKeyDao;
import blueid.access.sdk.db.dao.TerminalPublicKeyDaoImpl;
import blueid.access.sdk.db.dao.TerminalTokenDao;
import blueid.access.sdk.db.dao.TerminalTokenDao2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BlueAppDatabase_Impl extends BlueAppDatabase {
    /**
     * Each field starts null and is filled once by its getter under the lock. volatile makes the
     * finished object visible to the lock-free first check in other threads.
     */
    public volatile CredentialDao _credentialDao;
    /**
     * Fields hold concrete classes while getters return interfaces, for example _credentialDao, a
     * CredentialDao, is returned by daoMarker() as a DaoMarker.
     */
    public volatile IdentityJwtDaoImpl _identityJwtDao;
    public volatile OssSettingsDaoImpl _ossSettingsDao;
    public volatile DeviceDaoImpl _deviceDao;
    public volatile IdentityDaoImpl _identityDao;
    public volatile TerminalTokenDao2 _terminalTokenDao;
    /**
     * _terminalKeyDao backs terminalPublicKeyDao(), and _terminalTokenDao holds a
     * TerminalTokenDao2 that terminalTokenDao() returns as a TerminalTokenDao.
     */
    public volatile TerminalPublicKeyDaoImpl _terminalKeyDao;

    // Accessors to RoomDatabase internals used by BlueAppDatabaseOpenDelegate.
    public static List<RoomDatabase.Callback> callbacksForDestructiveMigration(BlueAppDatabase_Impl impl) {
        // Returns the inherited mCallbacks field itself, so callbacksForCreate and
        // callbacksForOpen hand out this same list.
        return impl.mCallbacks;
    }

    public static List<RoomDatabase.Callback> callbacksForCreate(BlueAppDatabase_Impl impl) {
        return impl.mCallbacks;
    }

    public static void attachDatabase(BlueAppDatabase_Impl impl, SupportSQLiteDatabase mDatabase) {
        // Stores the given handle in RoomDatabase's mDatabase field, replacing any earlier value.
        impl.mDatabase = mDatabase;
    }

    public static void initInvalidationTracker(BlueAppDatabase_Impl impl, SupportSQLiteDatabase database) {
        // Forwards to RoomDatabase.internalInitInvalidationTracker with the given database.
        impl.internalInitInvalidationTracker(database);
    }

    public static List<RoomDatabase.Callback> callbacksForOpen(BlueAppDatabase_Impl impl) {
        return impl.mCallbacks;
    }

    @Override // androidx.room.RoomDatabase
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The two strings are passed as RoomOpenHelper's identity hash and legacy identity hash,
        // which it compares with the values recorded in the database file when opening.
        RoomOpenHelper openHelper = new RoomOpenHelper(databaseConfiguration, new BlueAppDatabaseOpenDelegate(this), "ce50f9a44877f1e4389e2c891989f3a6", "929518bd25da37580464feac769bacdd");
        // Uses the Room configuration's context and name, and registers the RoomOpenHelper as
        // callback so its create, upgrade and open hooks run.
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(openHelper).build();
        // The helper itself comes from the factory held in the configuration, not from a fixed
        // implementation.
        return databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
    }

    @Override // androidx.room.RoomDatabase
    public final InvalidationTracker createInvalidationTracker() {
        // Empty maps mean no table is treated as a shadow table and no view is mapped to tables,
        // so only the eight names below are tracked.
        Map<String, String> shadowTablesMap = new HashMap<>(0);
        Map<String, Set<String>> viewTables = new HashMap<>(0);
        // Observers hear about changes only to these tables, the same eight that clearAllTables
        // empties.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "credentials", "devices", "terminalPublicKeys", "terminalTokens", "accessTokens", "ossSettings", "identities", "identitiesjwt");
    }

    @Override // androidx.room.RoomDatabase
    public final void clearAllTables() {
        // Room's check throws on the main thread unless main-thread queries were allowed, before
        // any table is touched.
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            // All eight deletes share one transaction: if any statement throws before
            // setTransactionSuccessful, endTransaction rolls every delete back.
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `credentials`");
            writableDatabase.execSQL("DELETE FROM `devices`");
            writableDatabase.execSQL("DELETE FROM `terminalPublicKeys`");
            writableDatabase.execSQL("DELETE FROM `terminalTokens`");
            writableDatabase.execSQL("DELETE FROM `accessTokens`");
            writableDatabase.execSQL("DELETE FROM `ossSettings`");
            writableDatabase.execSQL("DELETE FROM `identities`");
            writableDatabase.execSQL("DELETE FROM `identitiesjwt`");
            setTransactionSuccessful();
        } finally {
            // Runs even when a delete threw, and must finish the transaction before the checkpoint
            // and VACUUM below.
            endTransaction();
            // A FULL checkpoint copies write-ahead log content back into the main database file;
            // the cursor is closed at once because only the side effect is wanted.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite does not allow VACUUM inside a transaction, so it is skipped while one is
            // still open, for example when this call runs inside an outer transaction.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO type maps to an empty list, so none requires a type converter; DaoMarker is
        // listed as the type that daoMarker() returns.
        Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(DaoMarker.class, Collections.emptyList());
        _typeConvertersMap.put(DeviceRepository.class, Collections.emptyList());
        _typeConvertersMap.put(TerminalPublicKeyDao.class, Collections.emptyList());
        _typeConvertersMap.put(TerminalTokenDao.class, Collections.emptyList());
        _typeConvertersMap.put(SettingsDao.class, Collections.emptyList());
        _typeConvertersMap.put(OssSettingsDao.class, Collections.emptyList());
        _typeConvertersMap.put(IdentityRepository.class, Collections.emptyList());
        _typeConvertersMap.put(IdentityJwtDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override // androidx.room.RoomDatabase
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // A new empty set on every call: no auto-migration spec classes are required.
        Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override // androidx.room.RoomDatabase
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> _autoMigrationSpecs) {
        // No auto-migrations exist, so the given spec map is not read.
        List<Migration> _autoMigrations = new ArrayList<>();
        return _autoMigrations;
    }

    @Override // blueid.access.sdk.db.BlueAppDatabase
    public final DaoMarker daoMarker() {
        DaoMarker daoMarker;
        // This class never sets the field back to null, so once it is filled the getter returns
        // without locking.
        if (this._credentialDao != null) {
            return this._credentialDao;
        }
        // Another thread may have built the DAO between the first check and taking the lock, so
        // the field is tested again to avoid constructing a second CredentialDao.
        synchronized (this) {
            if (this._credentialDao == null) {
                this._credentialDao = new CredentialDao(this);
            }
            // Read inside the lock, so the caller gets whichever instance was stored, even if
            // another thread created it.
            daoMarker = this._credentialDao;
        }
        return daoMarker;
    }

    @Override // blueid.access.sdk.db.BlueAppDatabase
    public final DeviceRepository deviceRepository() {
        DeviceRepository deviceRepository;
        // Same two-check scheme as daoMarker(), caching a DeviceDaoImpl that is returned as a
        // DeviceRepository.
        if (this._deviceDao != null) {
            return this._deviceDao;
        }
        synchronized (this) {
            if (this._deviceDao == null) {
                this._deviceDao = new DeviceDaoImpl(this);
            }
            deviceRepository = this._deviceDao;
        }
        return deviceRepository;
    }

    @Override // blueid.access.sdk.db.BlueAppDatabase
    public final TerminalPublicKeyDao terminalPublicKeyDao() {
        TerminalPublicKeyDao terminalPublicKeyDao;
        // Same scheme, with the field named _terminalKeyDao rather than after the method.
        if (this._terminalKeyDao != null) {
            return this._terminalKeyDao;
        }
        synchronized (this) {
            if (this._terminalKeyDao == null) {
                this._terminalKeyDao = new TerminalPublicKeyDaoImpl(this);
            }
            terminalPublicKeyDao = this._terminalKeyDao;
        }
        return terminalPublicKeyDao;
    }

    @Override // blueid.access.sdk.db.BlueAppDatabase
    public final TerminalTokenDao terminalTokenDao() {
        TerminalTokenDao terminalTokenDao;
        if (this._terminalTokenDao != null) {
            return this._terminalTokenDao;
        }
        synchronized (this) {
            if (this._terminalTokenDao == null) {
                // Creates a TerminalTokenDao2 and hands it out as the TerminalTokenDao interface.
                this._terminalTokenDao = new TerminalTokenDao2(this);
            }
            terminalTokenDao = this._terminalTokenDao;
        }
        return terminalTokenDao;
    }

    /**
     * This returns the OssSettingsDao kept in _ossSettingsDao.
     */
    @Override // blueid.access.sdk.db.BlueAppDatabase
    public final OssSettingsDao ossSettingsDao() {
        OssSettingsDao ossSettingsDao;
        // All getters lock on this same object, so first-time creation of different DAOs also
        // waits on one another.
        if (this._ossSettingsDao != null) {
            return this._ossSettingsDao;
        }
        synchronized (this) {
            if (this._ossSettingsDao == null) {
                this._ossSettingsDao = new OssSettingsDaoImpl(this);
            }
            ossSettingsDao = this._ossSettingsDao;
        }
        return ossSettingsDao;
    }

    /**
     * This returns an IdentityRepository, kept in _identityDao.
     */
    @Override // blueid.access.sdk.db.BlueAppDatabase
    public final IdentityRepository identityRepository() {
        IdentityRepository identityRepository;
        // Same scheme as the other getters, with IdentityDaoImpl returned as an
        // IdentityRepository.
        if (this._identityDao != null) {
            return this._identityDao;
        }
        synchronized (this) {
            if (this._identityDao == null) {
                this._identityDao = new IdentityDaoImpl(this);
            }
            identityRepository = this._identityDao;
        }
        return identityRepository;
    }

    @Override // blueid.access.sdk.db.BlueAppDatabase
    public final IdentityJwtDao identityJwtDao() {
        IdentityJwtDao identityJwtDao;
        // Last getter with this scheme: IdentityJwtDaoImpl is built once with this database and
        // returned as IdentityJwtDao.
        if (this._identityJwtDao != null) {
            return this._identityJwtDao;
        }
        synchronized (this) {
            if (this._identityJwtDao == null) {
                this._identityJwtDao = new IdentityJwtDaoImpl(this);
            }
            identityJwtDao = this._identityJwtDao;
        }
        return identityJwtDao;
    }
}
