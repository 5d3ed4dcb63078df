/*
 * Reads and writes rows of the identities table through Room's low-level statement and cursor
 * helpers. Writes go through CoroutinesRoom.execute inside a transaction, each wrapped in a
 * callable that receives this object. The two by-id lookups and the device join run synchronously
 * on the caller's thread and refuse to run inside a suspending transaction. The by-id lookups turn
 * the first matching row into a BlueAccessIdentityEntity, reading nullable columns only after an
 * isNull check and converting timestamp and status text. updateStatusOrInsert combines one of
 * these lookups with either an insert or an update.
 */
package blueid.access.sdk.db.dao

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import blueid.access.sdk.db.BlueAppDatabase
import blueid.access.sdk.db.converters.BlueTimestampConverters
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.pb.BlueCore.BlueLocalTimestamp
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.security.KeyStoreCipher

/**
 * Takes the concrete BlueAppDatabase but keeps it as a plain RoomDatabase, and builds every
 * statement helper below from that same instance.
 */
class IdentityDaoImpl(database: BlueAppDatabase) :
  IdentityRepository {
  @JvmField val __db: RoomDatabase
  @JvmField val __insertionAdapterOfBlueAccessIdentityEntity: IdentityInsertionAdapter

  val __preparedStmtOfUpdate: IdentityUpdateStatement

  val __preparedStmtOfUpdateStatusById: IdentityStatusUpdateStatement

  @JvmField val __preparedStmtOfDeleteByIdentityId: IdentityDeleteStatement
  /**
   * Each helper is created once here, before any method can run, so every call reuses it instead
   * of rebuilding it.
   */
  init {
    __db = database
    __insertionAdapterOfBlueAccessIdentityEntity = IdentityInsertionAdapter(database)
    __preparedStmtOfUpdate = IdentityUpdateStatement(database)
    __preparedStmtOfUpdateStatusById = IdentityStatusUpdateStatement(database)
    __preparedStmtOfDeleteByIdentityId = IdentityDeleteStatement(database)
  }

  /**
   * Suspends the caller while the insert runs in a transaction; the returned Long is whatever the
   * insertion callable yields.
   */
  public override suspend fun insert(identity: BlueAccessIdentityEntity): Long = CoroutinesRoom.execute(__db, true, IdentityInsertCallable(this, identity))

  /**
   * The vararg arrives as an array and is passed whole to one callable, so all rows are written
   * within a single transaction.
   */
  public override suspend fun insertAll(vararg identities: BlueAccessIdentityEntity): List<Long> = CoroutinesRoom.execute(__db, true, IdentityArrayInsertCallable(this, identities))

  public override fun findById(id: String): BlueAccessIdentityEntity? {
    val _sql: String = "SELECT * FROM identities WHERE identityId = ?"
    // Takes a pooled statement sized for one argument; the finally block must release it so that
    // it returns to the pool.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    // Bind indexes start at 1, matching the single ? in the SQL.
    _statement.bindString(_argIndex, id)
    // Throws when called from within a suspending Room transaction, where this blocking query is
    // not allowed.
    __db.assertNotSuspendingTransaction()
    // The cursor is not copied and no cancellation signal is passed.
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      // Column positions are looked up by name once, so the mapping does not depend on the table's
      // column order, and a missing column throws before any row is read.
      val _cursorIndexOfIdentityId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "identityId")
      val _cursorIndexOfEncryptedPrivateKey: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPrivateKey")
      val _cursorIndexOfIdentityRole: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "identityRole")
      val _cursorIndexOfOrganisation: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "organisation")
      val _cursorIndexOfSiteId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfDescription: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "description")
      val _cursorIndexOfReceiverName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverName")
      val _cursorIndexOfValidFrom: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "validFrom")
      val _cursorIndexOfValidTo: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "validTo")
      val _cursorIndexOfOrganisationName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "organisationName")
      val _cursorIndexOfSiteName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "siteName")
      val _cursorIndexOfStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "status")
      val _result: BlueAccessIdentityEntity?
      if (_cursor.moveToFirst()) {
        val _tmpIdentityId: String
        _tmpIdentityId = _cursor.getString(_cursorIndexOfIdentityId)
        val _tmpEncryptedPrivateKey: ByteArray
        _tmpEncryptedPrivateKey = _cursor.getBlob(_cursorIndexOfEncryptedPrivateKey)
        val _tmpIdentityRole: BlueCredentialType
        // The role is stored as the enum's protobuf number and mapped back here, the reverse of
        // the bind in findByIdAndRole.
        _tmpIdentityRole = BlueCredentialType.forNumber(_cursor.getInt(_cursorIndexOfIdentityRole))
        val _tmpOrganisation: String
        _tmpOrganisation = _cursor.getString(_cursorIndexOfOrganisation)
        val _tmpSiteId: Int
        _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId)
        // Nullable text columns are checked with isNull first, while the columns read directly
        // above are expected to hold values.
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpDescription: String?
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription)
        }
        val _tmpReceiverName: String?
        if (_cursor.isNull(_cursorIndexOfReceiverName)) {
          _tmpReceiverName = null
        } else {
          _tmpReceiverName = _cursor.getString(_cursorIndexOfReceiverName)
        }
        val _tmpValidFrom: BlueLocalTimestamp?
        val _tmp: String?
        if (_cursor.isNull(_cursorIndexOfValidFrom)) {
          _tmp = null
        } else {
          _tmp = _cursor.getString(_cursorIndexOfValidFrom)
        }
        // Timestamps are stored as text, and a SQL NULL reaches the converter as null.
        _tmpValidFrom = BlueTimestampConverters.toBlueLocalTimestamp(_tmp)
        val _tmpValidTo: BlueLocalTimestamp?
        val _tmp_1: String?
        if (_cursor.isNull(_cursorIndexOfValidTo)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfValidTo)
        }
        _tmpValidTo = BlueTimestampConverters.toBlueLocalTimestamp(_tmp_1)
        val _tmpOrganisationName: String?
        if (_cursor.isNull(_cursorIndexOfOrganisationName)) {
          _tmpOrganisationName = null
        } else {
          _tmpOrganisationName = _cursor.getString(_cursorIndexOfOrganisationName)
        }
        val _tmpSiteName: String?
        if (_cursor.isNull(_cursorIndexOfSiteName)) {
          _tmpSiteName = null
        } else {
          _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName)
        }
        val _tmpStatus: IdentityStatus
        val _tmp_2: String
        _tmp_2 = _cursor.getString(_cursorIndexOfStatus)
        // Status is stored as text and turned back into IdentityStatus through its companion.
        _tmpStatus = IdentityStatus.Companion.fromStatus(_tmp_2)
        _result = BlueAccessIdentityEntity(_tmpIdentityId,
            _tmpEncryptedPrivateKey,
            _tmpIdentityRole,
            _tmpOrganisation,
            _tmpSiteId,
            _tmpName,
            _tmpDescription,
            _tmpReceiverName,
            _tmpValidFrom,
            _tmpValidTo,
            _tmpOrganisationName,
            _tmpSiteName,
            _tmpStatus)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Uses the same mapping as findById, but the row must also carry the given role, so a stored
   * identity with the right id and another role yields null.
   */
  public override fun findByIdAndRole(id: String, type: BlueCredentialType): BlueAccessIdentityEntity? {
    val _sql: String = "SELECT * FROM identities WHERE identityId = ? and identityRole = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    _argIndex = 2
    // For example, a role whose protobuf number is 2 is bound as 2L, the value the identityRole
    // column holds for it.
    _statement.bindLong(_argIndex, type.getNumber().toLong())
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfIdentityId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "identityId")
      val _cursorIndexOfEncryptedPrivateKey: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPrivateKey")
      val _cursorIndexOfIdentityRole: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "identityRole")
      val _cursorIndexOfOrganisation: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "organisation")
      val _cursorIndexOfSiteId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfDescription: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "description")
      val _cursorIndexOfReceiverName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverName")
      val _cursorIndexOfValidFrom: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "validFrom")
      val _cursorIndexOfValidTo: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "validTo")
      val _cursorIndexOfOrganisationName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "organisationName")
      val _cursorIndexOfSiteName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "siteName")
      val _cursorIndexOfStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "status")
      val _result: BlueAccessIdentityEntity?
      if (_cursor.moveToFirst()) {
        val _tmpIdentityId: String
        _tmpIdentityId = _cursor.getString(_cursorIndexOfIdentityId)
        val _tmpEncryptedPrivateKey: ByteArray
        _tmpEncryptedPrivateKey = _cursor.getBlob(_cursorIndexOfEncryptedPrivateKey)
        val _tmpIdentityRole: BlueCredentialType
        _tmpIdentityRole = BlueCredentialType.forNumber(_cursor.getInt(_cursorIndexOfIdentityRole))
        val _tmpOrganisation: String
        _tmpOrganisation = _cursor.getString(_cursorIndexOfOrganisation)
        val _tmpSiteId: Int
        _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId)
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpDescription: String?
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription)
        }
        val _tmpReceiverName: String?
        if (_cursor.isNull(_cursorIndexOfReceiverName)) {
          _tmpReceiverName = null
        } else {
          _tmpReceiverName = _cursor.getString(_cursorIndexOfReceiverName)
        }
        val _tmpValidFrom: BlueLocalTimestamp?
        val _tmp: String?
        if (_cursor.isNull(_cursorIndexOfValidFrom)) {
          _tmp = null
        } else {
          _tmp = _cursor.getString(_cursorIndexOfValidFrom)
        }
        _tmpValidFrom = BlueTimestampConverters.toBlueLocalTimestamp(_tmp)
        val _tmpValidTo: BlueLocalTimestamp?
        val _tmp_1: String?
        if (_cursor.isNull(_cursorIndexOfValidTo)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfValidTo)
        }
        _tmpValidTo = BlueTimestampConverters.toBlueLocalTimestamp(_tmp_1)
        val _tmpOrganisationName: String?
        if (_cursor.isNull(_cursorIndexOfOrganisationName)) {
          _tmpOrganisationName = null
        } else {
          _tmpOrganisationName = _cursor.getString(_cursorIndexOfOrganisationName)
        }
        val _tmpSiteName: String?
        if (_cursor.isNull(_cursorIndexOfSiteName)) {
          _tmpSiteName = null
        } else {
          _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName)
        }
        val _tmpStatus: IdentityStatus
        val _tmp_2: String
        _tmp_2 = _cursor.getString(_cursorIndexOfStatus)
        _tmpStatus = IdentityStatus.Companion.fromStatus(_tmp_2)
        _result = BlueAccessIdentityEntity(_tmpIdentityId,
            _tmpEncryptedPrivateKey,
            _tmpIdentityRole,
            _tmpOrganisation,
            _tmpSiteId,
            _tmpName,
            _tmpDescription,
            _tmpReceiverName,
            _tmpValidFrom,
            _tmpValidTo,
            _tmpOrganisationName,
            _tmpSiteName,
            _tmpStatus)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Read-only view of the database for the callables, which receive this object rather than the
   * database itself.
   */
  val db: RoomDatabase get() = __db

  /**
   * Suspends until the delete callable's transaction finishes.
   */
  override suspend fun deleteById(identityId: String) {
    CoroutinesRoom.execute(__db, true, IdentityDeleteCallable(this, identityId))
  }

  /**
   * The callable takes the status before the id, the reverse of this method's parameter order.
   */
  override suspend fun updateStatusById(identityId: String, status: IdentityStatus) {
    CoroutinesRoom.execute(__db, true, UpdateIdentityStatusCallable(this, status, identityId))
  }

  /**
   * A stored identity gets the details and status of the given one, its key kept; an unknown one
   * is inserted with its private key encrypted.
   */
  override suspend fun updateStatusOrInsert(identity: BlueSDK.BlueIdentity, status: IdentityStatus) {
    // Protobuf getters return a default message for unset fields, so hasValidFrom and hasValidTo
    // decide whether a column gets a real timestamp or null.
    val validFrom = if (identity.hasValidFrom()) identity.validFrom else null
    val validTo = if (identity.hasValidTo()) identity.validTo else null
    // Existence is checked by id alone, so a stored identity with the same id but a different role
    // takes the update branch.
    if (findById(identity.identityId) == null) {
      // A fresh KeyStoreCipher encrypts the raw key bytes, with the identity id also passed in,
      // and only the encrypted bytes are stored.
      insert(BlueAccessIdentityEntity(identity.identityId,
          BlueAccessIdentityEntity.encryptPrivateKey(KeyStoreCipher(), identity.identityId, identity.privateKey.toByteArray()),
          identity.role, identity.organization, identity.siteId, identity.name, identity.description,
          identity.receiverName, validFrom, validTo, identity.organizationName, identity.siteName, status))
    } else {
      // The update receives every descriptive field and the status, but neither the private key
      // nor the role, so the stored role also stays unchanged.
      CoroutinesRoom.execute(__db, true, UpdateIdentityCallable(this, identity.identityId, identity.siteName,
          identity.organization, identity.siteId, status, identity.name, identity.description,
          identity.receiverName, validFrom, validTo, identity.organizationName))
    }
  }

  /**
   * The identity of this id and role that is stored for the device, or null.
   */
  override fun findByDeviceAndIdentityId(identityId: String, type: BlueCredentialType, deviceId: String): BlueAccessIdentityEntity? {
    // The inner join needs a devices row whose identityId matches and whose deviceId is the one
    // given; with no such row the result is null.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT i.* FROM identities AS i INNER JOIN devices AS d ON d.identityId = i.identityId WHERE i.identityId = ? AND i.identityRole = ? AND d.deviceId = ?", 3)
    _statement.bindString(1, identityId)
    _statement.bindLong(2, type.getNumber().toLong())
    _statement.bindString(3, deviceId)
    __db.assertNotSuspendingTransaction()
    // The callable is run directly on this thread rather than through CoroutinesRoom, and only its
    // first entity is kept.
    return AllIdentitiesCallable(this, _statement).call().firstOrNull()
  }
}
