/*
 * Inserts or replaces a batch of settings rows in one transaction and returns the row ids in array
 * order. If any row throws, the success mark is never set, so endTransaction discards the whole
 * batch and the caller sees the exception.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueOssSettingsEntity;

import java.util.List;
import java.util.concurrent.Callable;

public final class OssSettingsInsertAllCallable implements Callable<List<Long>> {
    public OssSettingsInsertAllCallable(OssSettingsDaoImpl dao, BlueOssSettingsEntity[] entities) {
        this.dao = dao;
        this.entities = entities;
    }

    @Override
    @NonNull
    public List<Long> call() {
        dao.database.beginTransaction();

        List<Long> ids;
        try {
            ids = dao.insertionAdapter.insertAndReturnIdsList(entities);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }

        return ids;
    }

    public final OssSettingsDaoImpl dao;

    public final BlueOssSettingsEntity[] entities;
}
