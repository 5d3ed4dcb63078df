/*
 * Turns the options into bit flags, stores them and the minimum refresh days on the command, then
 * runs it and returns its result.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream

internal suspend fun BlueKioskRefreshTransponderCommand.refreshTransponder(
    options: Any?,
    minRefreshDays: Any?
): BlueSDK.BlueRefreshTransponderResult? {
    // The options argument is required; protobuf types may also arrive as delimited bytes
    val flags: Int = when {
        // A null options argument fails with InvalidArguments, and the message names Int as the
        // expected type.
        options == null -> throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            "Argument is null for type ${Int::class.simpleName}"
        )
        // Any Number is accepted and truncated, so 6.9 gives 6.
        options is Number -> options.toInt()
        Message::class.java.isAssignableFrom(Int::class.javaObjectType) && options is ByteArray ->
            Int::class.javaObjectType.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                .invoke(null, ByteArrayInputStream(options)) as Int
        else -> throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            "Else Invalid argument type: ${options::class.simpleName}"
        )
    }
    // Bit flags: 4, 2 and 1
    this.showDialog = (flags and 4) != 0
    // For example, flags 5 (binary 101) sets showDialog and syncEvents and leaves syncBlacklist
    // false.
    this.syncBlacklist = (flags and 2) != 0
    this.syncEvents = (flags and 1) != 0
    // A missing or non-numeric minRefreshDays becomes 0 rather than failing.
    this.minRefreshDays = (minRefreshDays as? Number)?.toInt() ?: 0
    return run()
}
