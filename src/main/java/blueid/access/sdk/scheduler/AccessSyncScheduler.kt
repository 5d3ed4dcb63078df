package blueid.access.sdk.scheduler

import android.content.Context
import androidx.lifecycle.Observer
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import blueid.access.sdk.services.Logger
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit

abstract class AccessSyncScheduler(private val logger: Logger, private val context: Context) {

    @Suppress("UNCHECKED_CAST")
    private val worker: Class<ListenableWorker> = AccessSyncWorker::class.java as Class<ListenableWorker>
    private val tag = "AccessSync"
    private val workManager = WorkManager.getInstance(context)
    /**
     * Name-based UUID from the fixed tag, so every request gets the same id and the LiveData below
     * keeps following whichever request was enqueued last.
     */
    private val taskUUID: UUID = UUID.nameUUIDFromBytes(tag.toByteArray())
    private var status = workManager.getWorkInfoByIdLiveData(taskUUID)
    private val observer = Observer { info: WorkInfo? -> onWorkStateChanged(info) }

    init {
        // observeForever has no lifecycle owner, so the observer stays registered until stop()
        // removes it.
        status.observeForever(observer)
    }

    private fun onWorkStateChanged(info: WorkInfo?) {
        if (info != null) {
            logger.debug("ForegroundScheduler", "State onChanged: data ${info.outputData} and $info ")

            when (info.state) {
                WorkInfo.State.ENQUEUED -> {}
                WorkInfo.State.RUNNING -> {}
                WorkInfo.State.SUCCEEDED -> taskSuccess()
                // The message is the worker's "reason" output string, or null if the worker set
                // none.
                WorkInfo.State.FAILED -> taskFailed(Throwable(info.outputData.getString("reason")))
                WorkInfo.State.BLOCKED -> {}
                WorkInfo.State.CANCELLED -> {}
            }
        }
    }

    abstract fun taskSuccess()
    abstract fun taskFailed(cause: Throwable)

    fun stop() {
        status.removeObserver(observer)
        workManager.cancelAllWorkByTag(tag)
    }

    fun repeatScheduleAndRunInstantly(delayMinutes: Int): Boolean {
        // get() blocks the calling thread until WorkManager answers; a run in progress is left
        // alone and false is returned.
        if (workManager.getWorkInfoById(taskUUID).get()?.state == WorkInfo.State.RUNNING) {
            logger.debug("ForegroundScheduler", "Work is already running")
            return false
        }
        //this constructor creates a PeriodicWorkRequest, which executes your worker repeatedly.
        val taskRequest: PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(worker, Duration.ofMinutes(delayMinutes.toLong()))
            .setInitialDelay(0, TimeUnit.MINUTES)
            .addTag(tag)
            .setId(taskUUID)
            .build()
        //If there's already an existing task with the same name, the ExistingWorkPolicy policy decides what we want to do
        workManager.enqueueUniquePeriodicWork(
            tag,
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            taskRequest
        )
        return true
    }

    fun repeatScheduleWithInterval(delayMinutes: Int): Boolean {
        //this constructor creates a PeriodicWorkRequest, which executes your worker repeatedly.
        val taskRequest: PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(worker, Duration.ofMinutes(delayMinutes.toLong()))
            .addTag(tag).setId(taskUUID)
            .build()
        // UPDATE changes the existing request in place instead of cancelling it. WorkManager
        // raises periods below 15 minutes to 15, so delayMinutes = 5 still runs every 15 minutes.
        workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.UPDATE, taskRequest)
        return true
    }

    fun scheduleTaskOneTimeOnly(delayMins: Int): Boolean {
        //this constructor creates a OneTimeWorkRequest, which executes your worker once.
        val taskRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(worker)
            .setInitialDelay(delayMins.toLong(), TimeUnit.MINUTES)
            .addTag(tag).setId(taskUUID)
            .build()
        // REPLACE cancels any pending or running task under this name without the RUNNING check
        // the other methods make.
        workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, taskRequest)
        return true
    }

    fun scheduleTaskInstantly(): Boolean {
        //this constructor creates a OneTimeWorkRequest, which executes your worker once.
        val taskRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(worker)
            .setInitialDelay(0, TimeUnit.SECONDS)
            .addTag(tag).setId(taskUUID)
            .build()

        if (workManager.getWorkInfoById(taskUUID).get()?.state == WorkInfo.State.RUNNING) {
            logger.debug("ForegroundScheduler","Work is already running")
            return false
        }
        //If there's already an existing task with the same name, the ExistingWorkPolicy.
        // REPLACE means that we want to cancel the current task and add the new one.
        workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, taskRequest)
        return true
    }
}
