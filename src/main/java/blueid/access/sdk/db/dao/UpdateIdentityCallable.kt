/*
 * Updates one identity row from separate field values, using a prepared statement that
 * IdentityDaoImpl owns and reuses. call acquires that statement, binds the values, runs it and
 * always hands it back in an outer finally block, so a failed update still returns it to the DAO.
 * The encrypted private key and the role are not among the arguments, so this call never supplies
 * new values for them.
 */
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
    private val identityId: String,
    private val siteName: String?,
    private val organisation: String,
    private val siteId: Int,
    private val status: IdentityStatus,
    private val name: String?,
    private val description: String?,
    private val receiverName: String?,
    private val validFrom: BlueCore.BlueLocalTimestamp?,
    private val validTo: BlueCore.BlueLocalTimestamp?,
    private val organisationName: String?,
) : Callable<Unit?> {
    public override fun call(): Unit {
        // The acquired statement is shared through the DAO, so it must be released exactly once,
        // which the outer finally block does.
        val _stmt: SupportSQLiteStatement = dao.__preparedStmtOfUpdate.acquire()
        // Indexes follow the placeholder order of that statement's SQL, not the insert order. Here
        // status is fifth, organisationName sixth and the identityId of the WHERE clause eleventh.
        var _argIndex: Int = 1
        // Each nullable argument binds SQL NULL when it is null, so the statement receives NULL
        // for that column.
        if (name == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, name)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, siteId.toLong())
        _argIndex = 3
        if (siteName == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, siteName)
        }
        _argIndex = 4
        _stmt.bindString(_argIndex, organisation)
        _argIndex = 5
        _stmt.bindString(_argIndex, status.name)
        _argIndex = 6
        if (organisationName == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, organisationName)
        }
        _argIndex = 7
        if (description == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, description)
        }
        _argIndex = 8
        if (receiverName == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, receiverName)
        }
        _argIndex = 9
        // validTo takes index 9 and validFrom index 10, the reverse of the insert adapter's order;
        // swapping them would put each timestamp in the other's placeholder.
        val _tmp: String? = BlueTimestampConverters.toJson(validTo)
        if (_tmp == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, _tmp)
        }
        _argIndex = 10
        val _tmp_1: String? = BlueTimestampConverters.toJson(validFrom)
        if (_tmp_1 == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindString(_argIndex, _tmp_1)
        }
        _argIndex = 11
        _stmt.bindString(_argIndex, identityId)
        try {
            // setTransactionSuccessful runs only after executeUpdateDelete returns, so if the
            // update throws, endTransaction rolls the change back.
            dao.__db.beginTransaction()
            try {
                // The returned row count is discarded, so an identityId that matches no row
                // changes nothing and raises no error.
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
