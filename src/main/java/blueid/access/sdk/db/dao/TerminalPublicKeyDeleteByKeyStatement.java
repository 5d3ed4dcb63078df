/*
 * A shared DELETE of one row matched on both identity and key; the placeholders take the identity
 * id, then the key.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class TerminalPublicKeyDeleteByKeyStatement extends SharedSQLiteStatement {
    public TerminalPublicKeyDeleteByKeyStatement(RoomDatabase database) {
        super(database);
    }
    @NonNull
    @Override
    public String createQuery() {
        return "DELETE FROM terminalPublicKeys WHERE identityId = ? AND `key` = ?";
    }
}
