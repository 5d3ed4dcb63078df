/*
 * Writes a BlueOssSettingsEntity as one INSERT OR REPLACE on ossSettings. The placeholders follow
 * the column order of createQuery: the identity id, then the two encrypted blobs.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueOssSettingsEntity;

public final class OssSettingsInsertionAdapter extends EntityInsertionAdapter<BlueOssSettingsEntity> {
    public OssSettingsInsertionAdapter(BlueAppDatabase database) {
        super(database);
    }

    @NonNull
    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `ossSettings` (`identityId`,`encryptedOssSoSettings`,`encryptedOssSidSettings`) VALUES (?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, BlueOssSettingsEntity entity) {
        statement.bindString(1, entity.getIdentityId());
        // Each blob may be absent, and a null array is stored as SQL NULL, which findByIdentityId
        // reads back as null. For example, an entity with only SID settings stores NULL in column
        // 2 and its bytes in column 3.
        if (entity.getEncryptedOssSoSettings() == null) {
            statement.bindNull(2);
        } else {
            statement.bindBlob(2, entity.getEncryptedOssSoSettings());
        }
        if (entity.getEncryptedOssSidSettings() == null) {
            statement.bindNull(3);
        } else {
            statement.bindBlob(3, entity.getEncryptedOssSidSettings());
        }
    }
}
