/*
 * Turns a BlueAccessIdentityJWT into one INSERT OR REPLACE on identitiesjwt, so a row that clashes
 * on a unique key is replaced rather than failing. bind fills the placeholders in the column order
 * of createQuery: the identity id, then the token string, then the expiry as a long, which get
 * reads back in the same order.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueAccessIdentityJWT;

public final class IdentityJwtInsertionAdapter extends EntityInsertionAdapter<BlueAccessIdentityJWT> {
    public IdentityJwtInsertionAdapter(BlueAppDatabase database) {
        super(database);
    }
    @NonNull
    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `identitiesjwt` (`identityId`,`jwt`,`expiresAt`) VALUES (?,?,?)";
    }
    @Override
    public void bind(SupportSQLiteStatement statement, BlueAccessIdentityJWT jwt) {
        statement.bindString(1, jwt.getIdentityId());
        statement.bindString(2, jwt.getJwt());
        statement.bindLong(3, jwt.getExpiresAt());
    }
}
