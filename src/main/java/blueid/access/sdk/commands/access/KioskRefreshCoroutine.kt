package blueid.access.sdk.commands.access

import blueid.access.sdk.core.sp.BlueOss
import kotlinx.coroutines.coroutineScope

internal suspend fun kioskRefreshCoroutine(command: BlueKioskRefreshTransponderCommand, oss: BlueOss) =
    coroutineScope {
        // Result is whatever refreshTransponderPair yields within this scope.
        command.refreshTransponderPair(oss)
    }
