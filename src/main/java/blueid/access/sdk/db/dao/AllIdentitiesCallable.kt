/*
 * Reads every row of a Room query into identity entities. The query runs on the database of the
 * given DAO, and each row is mapped column by column into a BlueAccessIdentityEntity. Nullable
 * text columns become null, while role, timestamps and status go through their converters. The
 * cursor and the statement are both freed when the read ends, whether it succeeds or throws, so
 * each query object supports a single call.
 */
package blueid.access.sdk.db.dao

import android.database.Cursor
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.pb.BlueCore.BlueLocalTimestamp
import blueid.access.sdk.db.converters.BlueTimestampConverters
import java.util.concurrent.Callable

/**
 * The DAO supplies the database through __db. The statement belongs to this Callable from
 * construction on, and the finally block below releases it.
 */
class AllIdentitiesCallable(
  val dao: IdentityDaoImpl,
  val _statement: RoomSQLiteQuery,
) : Callable<List<BlueAccessIdentityEntity>> {
  public override fun call(): List<BlueAccessIdentityEntity> {
    // Passing false asks DBUtil not to copy the cursor into memory, so the rows are read straight
    // from the database cursor.
    val _cursor: Cursor = DBUtil.query(dao.__db, _statement, false, null)
    try {
      // Column indices are looked up by name once, before the loop. If any named column is missing
      // from the result, this throws before a single row is read.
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
      // The list is sized to the row count, so an empty result returns an empty list without
      // growing it.
      val _result: MutableList<BlueAccessIdentityEntity> = ArrayList<BlueAccessIdentityEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: BlueAccessIdentityEntity
        val _tmpIdentityId: String
        _tmpIdentityId = _cursor.getString(_cursorIndexOfIdentityId)
        val _tmpEncryptedPrivateKey: ByteArray
        _tmpEncryptedPrivateKey = _cursor.getBlob(_cursorIndexOfEncryptedPrivateKey)
        val _tmpIdentityRole: BlueCredentialType
        // The role is stored as the protobuf enum's number, and forNumber maps it back to the enum
        // value.
        _tmpIdentityRole = BlueCredentialType.forNumber(_cursor.getInt(_cursorIndexOfIdentityRole))
        val _tmpOrganisation: String
        _tmpOrganisation = _cursor.getString(_cursorIndexOfOrganisation)
        val _tmpSiteId: Int
        _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId)
        // Each nullable column is checked with isNull before it is read, so a missing value
        // becomes a Kotlin null.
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
        // The stored text, or null, is handed to the shared timestamp converter. validTo below
        // goes through the same path.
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
        // The status is stored as text and mapped back to its enum by the IdentityStatus
        // companion.
        _tmpStatus = IdentityStatus.Companion.fromStatus(_tmp_2)
        // The arguments are positional, so their order must follow the entity constructor's
        // parameters exactly.
        _item = BlueAccessIdentityEntity(_tmpIdentityId,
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
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }
}
