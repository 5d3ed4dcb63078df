package blueid.access.sdk.ui

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask

/**
 * Ignores both arguments and returns TaskResultFactory.result(null).
 */
internal suspend fun SuspendResultLambda(
    result: SerialTask,
    runner: SealedMarker
) = TaskResultFactory.result(null)
