/*
 * Timer task that polls the NFC service. While the service reports connected, the task returns and
 * the timer keeps running; otherwise it calls onTagLost() and stops the owner's timer. A cleared
 * service reference skips the callback but still stops the timer.
 */
package blueid.access.sdk.nfc;

import java.util.Timer;
import java.util.TimerTask;

public final class TagPollTask extends TimerTask {
	public final PresenceTimerHolder owner;

	public TagPollTask(PresenceTimerHolder owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		NfcScannerService service = (NfcScannerService) this.owner.serviceRef.get();
		Timer timer;
		PresenceTimerHolder holder;
		if (service != null) {
			boolean connected = service.isConnected();
			if (connected) {
				return;
			}

			service.onTagLost();
			holder = this.owner;
			timer = holder.timer;
			if (timer != null) {
				timer.purge();
			}

			timer = holder.timer;
			if (timer != null) {
				timer.cancel();
			}
		} else {
			holder = this.owner;
			timer = holder.timer;
			if (timer != null) {
				timer.purge();
			}

			timer = holder.timer;
			if (timer != null) {
				timer.cancel();
			}
		}

		// Cleared in both branches, so the holder never keeps a cancelled timer.
		holder.timer = null;
	}
}
