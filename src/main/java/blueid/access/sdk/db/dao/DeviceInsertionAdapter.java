/*
 * Binds a device entity to the five parameters of an insert-or-replace statement on the devices
 * table, for use by the device insert callables. The bind indexes follow the column list in
 * createQuery, so the two must change together.
 */
package blueid.access.sdk.db.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueAccessDeviceEntity;

public final class DeviceInsertionAdapter
extends EntityInsertionAdapter<BlueAccessDeviceEntity> {
    public DeviceInsertionAdapter(BlueAppDatabase blueAppDatabase) {
        super(blueAppDatabase);
    }

    @Override
    public final String createQuery() {
        return "INSERT OR REPLACE INTO `devices` (`identityId`,`deviceId`,`objectId`,`objectName`,`deviceStatus`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement supportSQLiteStatement, BlueAccessDeviceEntity blueAccessDeviceEntity) {
        supportSQLiteStatement.bindString(1, blueAccessDeviceEntity.getIdentityId());
        supportSQLiteStatement.bindString(2, blueAccessDeviceEntity.getDeviceId());
        // objectId is bound as a long and, like identityId and deviceId, has no null branch;
        // objectName and deviceStatus become NULL when absent.
        supportSQLiteStatement.bindLong(3, blueAccessDeviceEntity.getObjectId());
        if (blueAccessDeviceEntity.getObjectName() == null) {
            supportSQLiteStatement.bindNull(4);
        } else {
            supportSQLiteStatement.bindString(4, blueAccessDeviceEntity.getObjectName());
        }
        if (blueAccessDeviceEntity.getDeviceStatus() == null) {
            supportSQLiteStatement.bindNull(5);
        } else {
            supportSQLiteStatement.bindString(5, blueAccessDeviceEntity.getDeviceStatus());
        }
    }
}
