/*
 * Stores the OSS medium's remaining memory in the shared IntRef; the returned Int comes from
 * Log.i, not from the memory value.
 */
package blueid.access.sdk.commands.onshot

import android.util.Log
import blueid.access.sdk.core.sp.BlueOss
import kotlin.jvm.internal.Ref

class ReadRemainingMemoryLambda(
    private val memoryRef: Ref.IntRef
) : suspend (BlueOss) -> Int {
    override suspend fun invoke(oss: BlueOss): Int {
        memoryRef.element = oss.readRemainingMemory()
        return Log.i(
            "Memory",
            "Remaning memory: ${memoryRef.element}"
        )
    }
}
