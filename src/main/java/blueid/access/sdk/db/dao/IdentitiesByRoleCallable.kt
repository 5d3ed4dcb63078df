/*
 * Maps the result of an identities query, bound beforehand by IdentityDaoImpl, onto a list of
 * BlueAccessIdentityEntity. The DAO passes in itself and the query. call() queries the DAO's
 * database, resolves all thirteen columns by name, and builds one entity per row. On the way it
 * converts the stored role number, timestamp text and status text back into their types. Both the
 * cursor and the query are released when call() ends, whether it returns or throws.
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

class IdentitiesByRoleCallable(
  val dao: IdentityDaoImpl,
  val _statement: RoomSQLiteQuery,
) : Callable<List<BlueAccessIdentityEntity>> {
  public override fun call(): List<BlueAccessIdentityEntity> {
    // The cursor is read directly, without copying it and without a cancellation signal.
    val _cursor: Cursor = DBUtil.query(dao.__db, _statement, false, null)
    try {
      // getColumnIndexOrThrow fails fast when the query lacks a column the entity needs.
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
      // Pre-sized with the cursor's row count.
      val _result: MutableList<BlueAccessIdentityEntity> = ArrayList(_cursor.count)
      // Each step moves forward one row, starting from before the first; no rows leaves the list
      // empty.
      while (_cursor.moveToNext()) {
        val _item: BlueAccessIdentityEntity
        val _tmpIdentityId: String
        _tmpIdentityId = _cursor.getString(_cursorIndexOfIdentityId)
        val _tmpEncryptedPrivateKey: ByteArray
        // The key bytes are copied out as stored; nothing here decrypts them.
        _tmpEncryptedPrivateKey = _cursor.getBlob(_cursorIndexOfEncryptedPrivateKey)
        val _tmpIdentityRole: BlueCredentialType
        // Stored as the credential type's protobuf number; forNumber maps it back to the enum.
        _tmpIdentityRole = BlueCredentialType.forNumber(_cursor.getInt(_cursorIndexOfIdentityRole))
        val _tmpOrganisation: String
        _tmpOrganisation = _cursor.getString(_cursorIndexOfOrganisation)
        val _tmpSiteId: Int
        // organisation and siteId are read without a NULL check, unlike the columns below.
        _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId)
        // name, description and receiverName may be NULL, and a NULL stays null.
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
        // The text or null goes through BlueTimestampConverters; validTo below is read the same
        // way.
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
        // The status text is mapped back through the companion's fromStatus.
        _tmpStatus = IdentityStatus.Companion.fromStatus(_tmp_2)
        // The arguments are positional, so their order must match BlueAccessIdentityEntity's
        // constructor. Several neighbouring arguments share the String type, so a swap would still
        // compile.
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
      // Also runs when a lookup or conversion throws, so neither the cursor nor the query is left
      // open.
      _cursor.close()
      _statement.release()
    }
  }
}
