/*
 * Error handler for NFC runs that logs the throwable's message as a warning and always yields
 * null.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Sdk

internal object ExecuteNfcErrorLogger : (Throwable) -> String? {
    override fun invoke(t: Throwable): String? {
        Sdk.logger.warn(
            tag = "executeOssSoNfc",
            message = "Error: ${t.message}"
        )
        return null
    }
}
