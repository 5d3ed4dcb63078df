/*
 * Lets the presence timer reach the service without keeping it alive.
 */
package blueid.access.sdk.nfc

import java.lang.ref.WeakReference
import java.util.Timer

class PresenceTimerHolder(service: NfcScannerService) {
    @JvmField val serviceRef = WeakReference(service)
    @JvmField var timer: Timer? = null
}
