/*
 * Logs the same warning as the String-typed handler, but is typed as returning Unit? and always
 * yields null.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Sdk

internal object ExecuteOssSoNfcErrorLogger : (Throwable) -> Unit? {
    override fun invoke(t: Throwable): Unit? {
        Sdk.logger.warn(
            tag = "executeOssSoNfc",
            message = "Error: ${t.message}"
        )
        return null
    }
}
