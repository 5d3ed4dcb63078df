/*
 * An error handler that logs the throwable's message as a warning under the tag executeOssSoNfc,
 * then swallows it by returning null.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Sdk

internal object ExecuteOssSoNfcErrorHandler : (Throwable) -> Any? {
    override fun invoke(t: Throwable): Any? {
        Sdk.logger.warn(
            tag = "executeOssSoNfc",
            message = "Error: ${t.message}"
        )
        return null
    }
}
