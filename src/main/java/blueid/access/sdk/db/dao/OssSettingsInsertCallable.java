/*
 * Inserts or replaces the settings row of one identity inside a transaction and returns the
 * reported row id. If the insert throws, setTransactionSuccessful is skipped and endTransaction
 * rolls the write back.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueOssSettingsEntity;

import java.util.concurrent.Callable;

public final class OssSettingsInsertCallable implements Callable<Long> {
    public OssSettingsInsertCallable(OssSettingsDaoImpl dao, BlueOssSettingsEntity entity) {
        this.dao = dao;
        this.entity = entity;
    }

    @Override
    @NonNull
    public Long call() {
        dao.database.beginTransaction();

        Long id;
        try {
            id = dao.insertionAdapter.insertAndReturnId(entity);

            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }

        return id;
    }

    public final OssSettingsDaoImpl dao;

    public final BlueOssSettingsEntity entity;
}
