package blueid.access.sdk.nfc

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class NfcLifecycleObserver(private val service: NfcScannerService): DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        // Initialized is false on the first resume and after onPause or onStop. In each case the
        // full initialize runs.
        if(!service.initialized) {
            service.logger.info(NfcScannerService.TAG,"DefaultLifecycleObserver onResume called with initializing")
            service.initialize()

        } else {
            service.logger.info(NfcScannerService.TAG,"DefaultLifecycleObserver onResume called with resuming")
            service.resumeScanning()
        }
    }

    /**
     * Stops reader mode and the presence timer, and clears initialized, so that the next onResume
     * starts reader mode again. It leaves the adapter and the holder as they are.
     */
    override fun onPause(owner: LifecycleOwner) {
        service.logger.info(NfcScannerService.TAG,"DefaultLifecycleObserver onPause called")
        val activity = service.activityProvider.get()
        service.adapter?.disableReaderMode(activity)
        service.presenceTimer?.timer?.purge()
        service.presenceTimer?.timer?.cancel()
        // Clearing the timer lets the next discovered tag start a new one.
        service.presenceTimer?.timer = null
        service.initialized = false
        service.logger.info(NfcScannerService.TAG,"Pause scanning")
    }

    override fun onStop(owner: LifecycleOwner) {
        service.logger.info(NfcScannerService.TAG,"DefaultLifecycleObserver onStop called")
        // Resets initialized, so the next onResume runs initialize again.
        service.releaseResources()
    }
}
