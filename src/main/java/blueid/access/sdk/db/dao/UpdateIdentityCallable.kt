package blueid.access.sdk.db.dao

import androidx.sqlite.db.SupportSQLiteStatement
import blueid.access.sdk.db.converters.BlueTimestampConverters
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore
import java.util.concurrent.Callable

/**
 * Binds eleven values into the shared statement held by dao.__preparedStmtOfUpdate and runs it once
 * inside a transaction.
 */
class UpdateIdentityCallable(
    private val dao: IdentityDaoImpl,
    private val `$tmpidentityId`: String,
    private val `$tmpsiteName`: String?,
    private val `$tmporganisation`: String,
    private val `$tmpsiteId`: Int,
    private val `$tmpstatus`: IdentityStatus,
    private val `$tmpname`: String?,
    private val `$tmpdescription`: String?,
    private val `$tmpreceiverName`: String?,
    private val `$tmpvalidFrom`: BlueCore.BlueLocalTimestamp?,
    private val `$tmpvalidTo`: BlueCore.BlueLocalTimestamp?,
    private val `$tmporganisationName`: String?,
) : Callable<Unit?> {
    public override fun call(): Unit {
        // The acquired statement is shared and must be handed back through release, which the
        // outer finally does.
        val _stmt: SupportSQLiteStatement = dao.__preparedStmtOfUpdate.acquire()
        // Indexes follow the placeholder order of that statement's SQL, not the insert order. Here
        // status is fifth, organisationName sixth and the identityId of the WHERE clause eleventh.
        var _argIndex: Int = 1
        if (`$tmpname` == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, `$tmpname`)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, `$tmpsiteId`.toLong())
        _argIndex = 3
        if (`$tmpsiteName` == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, `$tmpsiteName`)
        }
        _argIndex = 4
        _stmt.bindString(_argIndex, `$tmporganisation`)
        _argIndex = 5
        _stmt.bindString(_argIndex, `$tmpstatus`.name)
        _argIndex = 6
        if (`$tmporganisationName` == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, `$tmporganisationName`)
        }
        _argIndex = 7
        if (`$tmpdescription` == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, `$tmpdescription`)
        }
        _argIndex = 8
        if (`$tmpreceiverName` == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, `$tmpreceiverName`)
        }
        _argIndex = 9
        // The same converter as the insert path is used, so the stored text has the same format on
        // both paths.
        val _tmp: String? = BlueTimestampConverters.toJson(`$tmpvalidTo`)
        if (_tmp == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, _tmp)
        }
        _argIndex = 10
        val _tmp_1: String? = BlueTimestampConverters.toJson(`$tmpvalidFrom`)
        if (_tmp_1 == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, _tmp_1)
        }
        _argIndex = 11
        _stmt.bindString(_argIndex, `$tmpidentityId`)
        try {
            // If executeUpdateDelete throws, endTransaction runs without setTransactionSuccessful
            // and the change is rolled back.
            dao.__db.beginTransaction()
            try {
                _stmt.executeUpdateDelete()
                dao.__db.setTransactionSuccessful()
            } finally {
                dao.__db.endTransaction()
            }
        } finally {
            dao.__preparedStmtOfUpdate.release(_stmt)
        }
    }
}
