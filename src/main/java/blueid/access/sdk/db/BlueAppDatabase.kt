/*
 * Declares a Room database over eight entity tables at schema version 3, with three converter
 * classes registered for all of them. Room writes the bodies of the abstract accessors, each
 * handing out the data-access object for one area. The plain functions at the end only forward to
 * those accessors, so one object can be reached under more than one name.
 */
package blueid.access.sdk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import blueid.access.sdk.db.converters.BlueTimestampConverters
import blueid.access.sdk.db.converters.ConverterBase
import blueid.access.sdk.db.converters.ConverterUtils
import blueid.access.sdk.db.dao.DaoMarker
import blueid.access.sdk.db.dao.DeviceRepository
import blueid.access.sdk.db.dao.IdentityJwtDao
import blueid.access.sdk.db.dao.IdentityRepository
import blueid.access.sdk.db.dao.OssSettingsDao
import blueid.access.sdk.db.dao.TerminalPublicKeyDao
import blueid.access.sdk.db.dao.TerminalTokenDao
import blueid.access.sdk.entities.BlueAccessCredentialEntity
import blueid.access.sdk.entities.BlueAccessDeviceEntity
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueAccessIdentityJWT
import blueid.access.sdk.entities.BlueAccessTokenEntity
import blueid.access.sdk.entities.BlueOssSettingsEntity
import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity
import blueid.access.sdk.entities.BlueTerminalTokenEntity

/**
 * Room compares the stored schema against this version, so changing any listed entity's columns
 * without raising it and supplying a migration makes opening an existing database fail.
 */
@Database(
    entities = [
        BlueAccessCredentialEntity::class,
        BlueAccessDeviceEntity::class,
        BlueTerminalPublicKeyEntity::class,
        BlueTerminalTokenEntity::class,
        BlueAccessTokenEntity::class,
        BlueOssSettingsEntity::class,
        BlueAccessIdentityEntity::class,
        BlueAccessIdentityJWT::class
    ],
    version = 3
)
/**
 * Converters set on the database apply to every entity and DAO in it, so timestamp and other
 * custom column types need no per-entity annotations.
 */
@TypeConverters(BlueTimestampConverters::class, ConverterBase::class, ConverterUtils::class)
abstract class BlueAppDatabase : RoomDatabase() {
    abstract fun daoMarker(): DaoMarker
    abstract fun deviceRepository(): DeviceRepository
    abstract fun terminalPublicKeyDao(): TerminalPublicKeyDao
    abstract fun terminalTokenDao(): TerminalTokenDao
    abstract fun ossSettingsDao(): OssSettingsDao
    abstract fun identityRepository(): IdentityRepository
    abstract fun identityJwtDao(): IdentityJwtDao
    
    // The names callers use for the accessors above.
    fun identityDao(): IdentityRepository = identityRepository()
    /**
     * Returns the same object as identityDao(), under a second name.
     */
    fun accessIdentityDao(): IdentityRepository = identityRepository()
    fun deviceDao(): DeviceRepository = deviceRepository()
    /**
     * Callers asking for credentials get the DaoMarker instance.
     */
    fun credentialDao(): DaoMarker = daoMarker()
    fun tokenDao(): TerminalTokenDao = terminalTokenDao()
}
