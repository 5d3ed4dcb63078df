package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.Logger
import blueid.access.sdk.utils.I18nHolder

internal class ReadConfigurationErrorHandler(private val command: BlueOssSoReadConfigurationCommand) : (Throwable) -> String? {

    /**
     * Only a BlueError with NotFound is recovered: it is logged as a warning, and the
     * initializing-writing message is returned in place of a result.
     */
    override fun invoke(t: Throwable): String? = when (t) {
        is BlueError -> if (t.returnCode == BlueCore.BlueReturnCode.NotFound) {
            command.logger.warn(
                tag = "BlueOssSoReadConfigurationCommand",
                text = "Error: ${t.message}"
            )
            I18nHolder.i18n.nfcInitializingWritingProcess
        } else {
            // Every other error is logged as an error and rethrown.
            command.logger.error(
                tag = "BlueOssSoReadConfigurationCommand",
                text = "Error: $t"
            )
            throw t
        }

        else -> {
            command.logger.error(
                tag = "BlueOssSoReadConfigurationCommand",
                text = "Error: $t"
            )
            throw t
        }
    }
}

// Logger calls under the parameter name these handlers use
internal fun Logger.warn(tag: String, text: String) = warn(tag, text, false)
internal fun Logger.error(tag: String, text: String) = error(tag, text, null)
