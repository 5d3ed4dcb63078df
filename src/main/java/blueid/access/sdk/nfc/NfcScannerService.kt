/*
 * Turns an activity's NFC adapter into a stream of connected tags. initialize checks the adapter,
 * and once the activity is started, resumeScanning enables reader mode and sets initialized. From
 * then on, onTagDiscovered wraps each IsoDep tag into tagState. A presence timer kept in
 * PresenceTimerHolder polls the published tag every 300 ms and clears tagState when the tag is no
 * longer connected. The lifecycle observer shares initialized, adapter and presenceTimer and
 * resets them on pause and stop, and setTurnedOff blocks initialize until it is called with false.
 */
package blueid.access.sdk.nfc

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOssNfc
import blueid.access.sdk.nfc.desfire.ev1.model.command.IsoDepTransceiver
import blueid.access.sdk.nfc.desfire.ev1.model.command.WrappingTransceiver
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.ServiceBridge
import javax.inject.Provider
import kotlin.concurrent.timer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Scans for NFC tags in reader mode on the activity given by [activityProvider] and publishes the
 * connected tag as [BlueOssNfc] in [tagState].
 * It observes the activity lifecycle through [NfcLifecycleObserver]: onResume initializes or resumes
 * scanning, onPause pauses scanning and onStop releases resources.
 * [statusMessage] and [initialized] tell whether the service was initialized properly.
 */
class NfcScannerService (
    val logger: ServiceBridge,
    val activityProvider: Provider<ComponentActivity>
): NfcAdapter.ReaderCallback {
    /**
     * Set by initialize from the activity; it is null before that, after releaseResources, or on
     * devices without NFC, and in those cases resumeScanning throws.
     */
    var adapter: NfcAdapter? = null

    /**
     * Created by initialize only after the adapter checks pass; onTagDiscovered starts a timer in
     * it only when it exists and holds none.
     */
    var presenceTimer: PresenceTimerHolder? = null

    val tagState = MutableStateFlow<BlueOssNfc?>(null)

    /**
     * The same object as tagState, so an emission through either one is seen by both.
     */
    val tagStateFlow: MutableStateFlow<BlueOssNfc?> = tagState

    /**
     * True only while reader mode is enabled: resumeScanning sets it, onPause and releaseResources
     * clear it, and onTagDiscovered ignores tags while it is false.
     */
    var initialized: Boolean = false

    private var turnedOff: Boolean = false

    /**
     * The turned-off state as the commands set it; setting it runs [setTurnedOff].
     */
    var isTurnedOff: Boolean
        get() = turnedOff
        /**
         * The JvmName keeps this setter from clashing with the setTurnedOff method, which has the
         * same JVM signature.
         */
        @JvmName("updateTurnedOff") set(value) = setTurnedOff(value)

    /**
     * Empty after a successful resumeScanning; otherwise it holds the reason the last initialize,
     * resume or turn-off did not start scanning.
     */
    var statusMessage: String = ""

    private val lifecycleObserver = NfcLifecycleObserver(this)

    /**
     * Turns the service off and releases its resources, or turns it on again and initializes it.
     */
    fun setTurnedOff(turnedOff: Boolean) {
        // Stored before initialize runs, because initialize returns early while turnedOff is true.
        this.turnedOff = turnedOff
        if(turnedOff) {
            statusMessage = "Nfc Service is turned off by command"
            logger.error(TAG, statusMessage)
            releaseResources()
        } else {
            logger.info(TAG, "Nfc Service is turned on")
            initialize()
        }
    }

    /**
     * Unlike onPause, this also drops the holder, the adapter and the published tag, so the next
     * initialize must look up the adapter again.
     */
    fun releaseResources() {
        logger.info(TAG,"Going to releaseResources")
        val activity = activityProvider.get()
        adapter?.disableReaderMode(activity)
        presenceTimer?.timer?.purge()
        presenceTimer?.timer?.cancel()
        presenceTimer?.timer = null
        logger.info(TAG, "Pause scanning")
        logger.info(TAG,"releaseResources")
        initialized = false
        presenceTimer = null
        tagState.value = null
        adapter = null
    }

    fun isConnected(): Boolean = tagState.value?.isConnected() ?: false

    fun onTagLost() {
        // tryEmit on a MutableStateFlow always succeeds, so the tag is cleared at once.
        tagState.tryEmit(null)
        logger.info(TAG, "Tag lost")
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun onTagDiscovered(tag: Tag?) {
        logger.info(TAG,"Tag connected")
        if(initialized && tag != null) {
            val status = tagState
            val iso = IsoDep.get(tag)
            if(iso != null) {
                // Connects before publishing, so subscribers receive a tag that is already
                // connected.
                iso.connect()
                status.tryEmit(
                    BlueOssNfc(
                        NfcTag(WrappingTransceiver(IsoDepTransceiver(iso)), iso)
                    )
                )
                val holder = presenceTimer
                // Starts at most one timer per holder. A tag discovered while a timer runs only
                // replaces tagState, and the running timer then watches the new tag, because it
                // asks the service for isConnected.
                if (holder != null && holder.timer == null) {
                    // Checks every 300 ms whether the tag is still present
                    val timer = timer(name = "TagPresenceScanner", initialDelay = 0, period = 300L) {
                        // Only a weak reference is held; if the service is gone, the timer keeps
                        // running without acting.
                        val serviceStrong = holder.serviceRef.get()
                        if(serviceStrong != null && !serviceStrong.isConnected()) {
                            serviceStrong.onTagLost()
                            // Cancelling from inside its own task stops further runs, and clearing
                            // holder.timer lets the next discovered tag start a new timer.
                            holder.timer?.cancel()
                            holder.timer?.purge()
                            holder.timer = null
                        }
                    }
                    holder.timer = timer
                }
                return
            }
            // Reached only for tags without IsoDep; the error is thrown from within the reader
            // callback.
            val tagId = tag.id
            val hexId = tagId.toHexString()
            val techList = tag.techList
            val finalError = "The card $hexId as IsoDep is null, cannot prepare BlueNfcTag please confirm if it is Mifare Desfire card this card has TechList: ${techList.joinToString(", ")}"
            logger.terribleError(TAG, finalError)
            throw BlueError(
                code = BlueCore.BlueReturnCode.Unavailable,
                cause = RuntimeException(finalError)
            )
        }
    }

    suspend fun awaitConnection(): BlueOssNfc? {
        // Returns at once when a tag is connected; otherwise it waits 500 ms once and returns
        // whatever is published then, which may be null or a disconnected tag.
        if(this.tagStateFlow.value?.isConnected() == true) return this.tagStateFlow.value
        delay(500)
        return this.tagStateFlow.value
    }

    companion object {

        internal const val TAG = "NfcScannerService"

        /**
         * Polls NFC-A and NFC-B only and skips the NDEF check, so reader mode hands raw tags to
         * onTagDiscovered.
         */
        private const val ISO_DEP_MODE =
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

        /**
         * Registers the lifecycle observer of [service] on [activity], replacing an earlier registration.
         */
        fun registerLifecycleObserver(activity: ComponentActivity, service: NfcScannerService) {
            activity.lifecycle.removeObserver(service.lifecycleObserver)
            activity.lifecycle.addObserver(service.lifecycleObserver)
        }
    }

    /**
     * Requests no permission. Checks that the device supports NFC and has it enabled, starts reader mode
     * if the activity is already started and registers the lifecycle observer.
     */
    fun initialize() {
        if(initialized) {
           logger.info(TAG, "Nfc Service already initialized")
            return
        }
        if(turnedOff) {
            statusMessage = "Nfc Service couldn't initialized because it was turned off"
            logger.error(TAG,statusMessage)
            return
        }
        val activity = activityProvider.get()
        // getDefaultAdapter returns null on devices without NFC.
        adapter = NfcAdapter.getDefaultAdapter(activity)
        if(adapter == null) {
            statusMessage = "NFC Feature is not available Activity stage: ${activity?.lifecycle?.currentState?.name}"
            logger.error(TAG,statusMessage)
            return
        }
        if(adapter?.isEnabled == false) {
            statusMessage = "NFC is not enabled so need to enable from setting"
            logger.error(TAG,statusMessage )
            return
        }
       // Each successful initialize replaces the holder, so a new tag starts a fresh timer.
       presenceTimer = PresenceTimerHolder(this)
        // If the activity is not yet started, reader mode waits: the observer's onResume runs
        // initialize again, and initialize then enables it.
        if(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            logger.info(TAG, "androidx.lifecycle.Lifecycle.State.STARTED")
            resumeScanning()
        }
        logger.info(TAG,"Activity current state ${activity.lifecycle.currentState}")
        // Lifecycle observers must be added on the main thread.
        activity.runOnUiThread {
            registerLifecycleObserver(activity, this)
        }
    }

    fun resumeScanning() {
        if(adapter != null) {
            // Returns early so that reader mode is not enabled twice.
            if(initialized) {
                logger.info(TAG, "Nfc Service already initialized so no need to resume scanning")
                return
            }
            val activity = activityProvider.get()
            adapter?.enableReaderMode(
                activity, this, ISO_DEP_MODE, null
            )
            initialized = true
            statusMessage = ""
            logger.info(TAG, "Resuming scanning")
        } else {
            statusMessage = "NFC not available/Enabled or Service Init method didn't call"
            // Thrown when called before initialize has found an adapter.
            throw IllegalStateException(statusMessage)
        }
    }
}
