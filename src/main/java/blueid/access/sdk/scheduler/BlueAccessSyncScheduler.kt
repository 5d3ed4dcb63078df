package blueid.access.sdk.scheduler

import android.content.Context
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.services.BlueEventListener
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.Logger

/**
 * Scheduler for the synchronization of the identities
 * Fires [BlueEventType.TokenSyncStarted] when the synchronization was scheduled
 *      Followed by either [taskSuccess] or [taskFailed] when the synchronization is finished
 * Fires [BlueEventType.TokenSyncFinished] after finish of task work on success
 * Fires [BlueEventType.TokenSyncFailed] after finish task work on failed with [Throwable] exception
 */
class BlueAccessSyncScheduler internal constructor(
    private val context: Context,
    private val logger: Logger,
    private val interval: Int = 30,
    autoSchedule: Boolean = true,
) : AccessSyncScheduler(logger, context), BlueEventListener {
    private val autoSchedule: Boolean

    init {
        this.autoSchedule = autoSchedule
        // Only AccessCredentialAdded is subscribed, and every such event calls schedule().
        BlueEventListenerManager.blueAddEventListener(BlueEventType.AccessCredentialAdded, this)
    }

    /**
     * Removing the listener matters: stop() alone leaves credential events able to reschedule.
     */
    fun cancel() {
        BlueEventListenerManager.removeBlueEventListener(this)
        stop()
    }

    override fun blueEvent(event: BlueEventType) {
        schedule()
    }

    /**
     * autoSchedule picks repeating work over a single run, and now decides whether the first run
     * happens immediately or after interval.
     */
    fun schedule(now: Boolean = false) {
        val shouldSchedule =
            if (autoSchedule) {
                if (now) {
                    repeatScheduleAndRunInstantly(interval)
                } else {
                    repeatScheduleWithInterval(interval)
                }
            } else {
                if (now) {
                    scheduleTaskInstantly()
                } else {
                    scheduleTaskOneTimeOnly(interval)
                }
            }

        // TokenSyncStarted fires only when the base scheduler reports that work was scheduled.
        if (shouldSchedule) {
            BlueEventListenerManager.blueFireListeners(BlueEventType.TokenSyncStarted)
        }
    }

    /**
     * Only stops work; the listener stays registered, so a credential-added event schedules again.
     */
    fun willResignActive() {
        stop()
    }

    fun willTerminate() {
        stop()
    }

    fun didBecomeActive() {
        schedule(now = true)
    }

    fun didFinishLaunching() {
        schedule(now = true)
    }

    override fun taskSuccess() {
        BlueEventListenerManager.blueFireListeners(BlueEventType.TokenSyncFinished)
    }

    override fun taskFailed(throwable: Throwable) {
        BlueEventListenerManager.blueFireListeners(BlueEventType.TokenSyncFailed(throwable))
    }
}
