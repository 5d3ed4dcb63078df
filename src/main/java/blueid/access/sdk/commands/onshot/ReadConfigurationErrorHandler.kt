/*
 * An error handler for BlueOssSoReadConfigurationCommand. A BlueError with return code NotFound is
 * logged as a warning and turned into a localized message; every other throwable is logged as an
 * error and rethrown, so the caller still sees it.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder

internal class ReadConfigurationErrorHandler(private val command: BlueOssSoReadConfigurationCommand) : (Throwable) -> String? {

    override fun invoke(t: Throwable): String? = when (t) {
        is BlueError -> if (t.returnCode == BlueCore.BlueReturnCode.NotFound) {
            command.logger.warn(
                tag = "BlueOssSoReadConfigurationCommand",
                message = "Error: ${t.message}"
            )
            // A missing configuration becomes the localized nfcInitializingWritingProcess text
            // instead of a failure.
            I18nHolder.i18n.nfcInitializingWritingProcess
        } else {
            command.logger.error(
                tag = "BlueOssSoReadConfigurationCommand",
                message = "Error: $t"
            )
            throw t
        }

        else -> {
            command.logger.error(
                tag = "BlueOssSoReadConfigurationCommand",
                message = "Error: $t"
            )
            throw t
        }
    }
}
