/*
 * Reads every row of an identities query into a list of BlueAccessIdentityEntity. IdentityDaoImpl
 * binds the query and hands it, together with itself, to this Callable. call() runs the query on
 * the DAO's database, finds each column by name once, and then builds one entity per row. Stored
 * forms are turned back into objects on the way: the role from its protobuf number, the timestamps
 * through BlueTimestampConverters and the status through IdentityStatus. When the call ends, the
 * cursor is closed and the query goes back to Room.
 */
package blueid.access.sdk.db.dao

import android.database.Cursor
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import blueid.access.sdk.db.converters.BlueTimestampConverters
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore
import java.util.concurrent.Callable

class IdentitiesByDeviceAndRoleCallable(
    private val dao: IdentityDaoImpl,
    private val _statement: RoomSQLiteQuery,
) : Callable<List<BlueAccessIdentityEntity>> {
    public override fun call(): List<BlueAccessIdentityEntity> {
        // The false flag leaves the cursor uncopied, and null passes no cancellation signal.
        val _cursor: Cursor = DBUtil.query(dao.__db, _statement, false, null)
        try {
            // Column positions are resolved by name before the loop. A missing column throws
            // IllegalArgumentException, and the order of the columns in the SELECT does not
            // matter.
            val _cursorIndexOfIdentityId: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
                    "identityId")
            val _cursorIndexOfEncryptedPrivateKey: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
                    "encryptedPrivateKey")
            val _cursorIndexOfIdentityRole: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
                    "identityRole")
            val _cursorIndexOfOrganisation: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
                    "organisation")
            val _cursorIndexOfSiteId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId")
            val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
            val _cursorIndexOfDescription: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
                    "description")
            val _cursorIndexOfReceiverName: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
                    "receiverName")
            val _cursorIndexOfValidFrom: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "validFrom")
            val _cursorIndexOfValidTo: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "validTo")
            val _cursorIndexOfOrganisationName: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
                    "organisationName")
            val _cursorIndexOfSiteName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "siteName")
            val _cursorIndexOfStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "status")
            // Sized to the row count, so the list does not grow while it fills.
            val _result: MutableList<BlueAccessIdentityEntity> =
                    ArrayList<BlueAccessIdentityEntity>(_cursor.getCount())
            // The cursor starts before the first row, so an empty result gives an empty list, not
            // null.
            while (_cursor.moveToNext()) {
                val _item: BlueAccessIdentityEntity
                val _tmpIdentityId: String
                _tmpIdentityId = _cursor.getString(_cursorIndexOfIdentityId)
                val _tmpEncryptedPrivateKey: ByteArray
                // The encrypted key bytes are taken as stored, with no decoding here.
                _tmpEncryptedPrivateKey = _cursor.getBlob(_cursorIndexOfEncryptedPrivateKey)
                val _tmpIdentityRole: BlueCore.BlueCredentialType
                val _tmp: Int
                _tmp = _cursor.getInt(_cursorIndexOfIdentityRole)
                // The role column holds the BlueCredentialType's protobuf number, which forNumber
                // turns back into the enum.
                _tmpIdentityRole = BlueCore.BlueCredentialType.forNumber(_tmp)
                val _tmpOrganisation: String
                _tmpOrganisation = _cursor.getString(_cursorIndexOfOrganisation)
                val _tmpSiteId: Int
                _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId)
                // Optional text columns: a SQL NULL stays null in the entity instead of being read
                // as text.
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
                val _tmpValidFrom: BlueCore.BlueLocalTimestamp?
                val _tmp_1: String?
                if (_cursor.isNull(_cursorIndexOfValidFrom)) {
                    _tmp_1 = null
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfValidFrom)
                }
                // The converter gets either the text or null, so a missing validFrom becomes
                // whatever it makes of null. validTo below follows the same path.
                _tmpValidFrom = BlueTimestampConverters.toBlueLocalTimestamp(_tmp_1)
                val _tmpValidTo: BlueCore.BlueLocalTimestamp?
                val _tmp_2: String?
                if (_cursor.isNull(_cursorIndexOfValidTo)) {
                    _tmp_2 = null
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfValidTo)
                }
                _tmpValidTo = BlueTimestampConverters.toBlueLocalTimestamp(_tmp_2)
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
                val _tmp_3: String
                _tmp_3 = _cursor.getString(_cursorIndexOfStatus)
                // Status is stored as text and mapped back by IdentityStatus.fromStatus.
                _tmpStatus = IdentityStatus.fromStatus(_tmp_3)
                // The arguments are positional, so their order must follow the entity's
                // constructor; swapping two of the String columns would still compile.
                _item =
                        BlueAccessIdentityEntity(_tmpIdentityId,_tmpEncryptedPrivateKey,_tmpIdentityRole,_tmpOrganisation,_tmpSiteId,_tmpName,_tmpDescription,_tmpReceiverName,_tmpValidFrom,_tmpValidTo,_tmpOrganisationName,_tmpSiteName,_tmpStatus)
                _result.add(_item)
            }
            return _result
        } finally {
            // Runs on success and on any throw from a column lookup or conversion, so the cursor
            // is closed and the query returned to Room either way.
            _cursor.close()
            _statement.release()
        }
    }
}
