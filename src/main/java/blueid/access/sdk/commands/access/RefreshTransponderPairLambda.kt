/*
 * Runs a refresh session on the NFC driver, returning its message and result as a pair.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.sp.BlueOss

internal suspend fun BlueKioskRefreshTransponderCommand.refreshTransponderPair(
    nfcDriver: BlueOss
): Pair<Any?, Any?> {
    val result = refreshTransponderSession(nfcDriver)
    return result.message to result.result
}
