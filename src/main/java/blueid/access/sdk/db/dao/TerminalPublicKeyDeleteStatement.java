/*
 * A shared DELETE of every key stored for one identity; its single placeholder takes the identity
 * id.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class TerminalPublicKeyDeleteStatement extends SharedSQLiteStatement {
    public TerminalPublicKeyDeleteStatement(RoomDatabase database) {
        super(database);
    }
    @NonNull
    @Override
    public String createQuery() {
        return "DELETE FROM terminalPublicKeys WHERE identityId = ?";
    }
}
