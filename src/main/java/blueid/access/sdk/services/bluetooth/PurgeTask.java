/*
 * Timer task that, each time it runs, asks the BlueDeviceManager companion to purge old devices.
 */
package blueid.access.sdk.services.bluetooth;

import java.util.TimerTask;

public final class PurgeTask extends TimerTask {

    @Override
    public final void run() {
        BlueDeviceManager.Companion.bluePurgeOldDevices();
    }
}
