/*
 * A shared DELETE of every terminal token stored for one identity; its only placeholder takes the
 * identity id.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class TerminalTokenDeleteStatement extends SharedSQLiteStatement {
    public TerminalTokenDeleteStatement(RoomDatabase database) {
        super(database);
    }

    @NonNull
    public String createQuery() {
        return "DELETE FROM terminalTokens WHERE identityId =?";
    }
}
