package blueid.access.sdk.ui

import blueid.access.sdk.data.ErrorStates
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask

/**
 * Ignores both arguments and returns ErrorStates.instance.result(null).
 */
internal suspend fun SuspendResultLambda(
    result: SerialTask,
    runner: SealedMarker
) = ErrorStates.instance.result(null)
