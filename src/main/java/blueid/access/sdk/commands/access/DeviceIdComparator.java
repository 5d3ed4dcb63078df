/*
 * Raw comparator that casts both arguments to BlueAccessDevice, so any other element type fails
 * with ClassCastException.
 */
package blueid.access.sdk.commands.access;

import blueid.access.sdk.pb.BlueSDK;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders access devices by their device id.
 */
public final class DeviceIdComparator implements Comparator {

    @Override
    public final int compare(Object a, Object b) {
        // compareValues ranks null below any non-null value.
        return ComparisonsKt.compareValues(((BlueSDK.BlueAccessDevice) a).getDeviceId(),
                ((BlueSDK.BlueAccessDevice) b).getDeviceId());
    }
}
