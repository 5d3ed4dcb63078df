/*
 * Runs the identity synchronization command as a WorkManager coroutine job on the IO dispatcher
 * and reports its outcome as the work result.
 */
package blueid.access.sdk.scheduler

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentitiesCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker that runs the synchronization of the identities for [BlueAccessSyncScheduler]
 */
internal class AccessSyncWorker(
    private val command: BlueAccessSynchronizeIdentitiesCommand,
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            command.run()
            Result.success()
        } catch (e: Exception) {
            // Any exception becomes a failure whose output data holds its message under "reason".
            // A message-less exception stores null.
            Result.failure(Data.Builder().putString("reason", e.message).build())
        }
    }
}
