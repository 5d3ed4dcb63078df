package blueid.access.sdk.db.dao

import androidx.sqlite.db.SupportSQLiteStatement
import blueid.access.sdk.network.dto.IdentityStatus
import java.util.concurrent.Callable

/**
 * Sets the status of the identity whose id is given.
 */
class UpdateIdentityStatusCallable(
    private val dao: IdentityDaoImpl,
    private val status: IdentityStatus,
    private val identityId: String,
) : Callable<Unit?> {
    public override fun call(): Unit {
        val _stmt: SupportSQLiteStatement = dao.__preparedStmtOfUpdateStatusById.acquire()
        var _argIndex: Int = 1
        // Status binds first and the id second, matching the placeholder order of
        // dao.__preparedStmtOfUpdateStatusById's SQL. The enum name is stored, as on the insert path.
        _stmt.bindString(_argIndex, status.name)
        _argIndex = 2
        _stmt.bindString(_argIndex, identityId)
        try {
            // A failed update is rolled back. The shared statement is released even on failure.
            dao.__db.beginTransaction()
            try {
                _stmt.executeUpdateDelete()
                dao.__db.setTransactionSuccessful()
            } finally {
                dao.__db.endTransaction()
            }
        } finally {
            dao.__preparedStmtOfUpdateStatusById.release(_stmt)
        }
    }
}
