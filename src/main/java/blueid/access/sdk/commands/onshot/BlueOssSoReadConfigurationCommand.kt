/*
 * Reads a configuration by passing four things to OssSoNfcCommands.executeOssSoNfc: settings from
 * the first argument, the dialog flag from the fourth, a ReadConfigurationErrorHandler built on
 * this command, and a localized success message. The untyped result is then cast to a nullable
 * configuration.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.ServiceBridge
import blueid.access.sdk.utils.I18nHolder

/**
 * JvmField exposes logger to Java as a plain public field. The command passes itself to
 * ReadConfigurationErrorHandler, which uses this logger.
 */
class BlueOssSoReadConfigurationCommand(@JvmField val logger: ServiceBridge) : BlueAsyncCommand {

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?): BlueCore.BlueOssSoConfiguration? {
        return run(arg1, arg2, arg3, true)
    }

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?): BlueCore.BlueOssSoConfiguration? {
        val settings = getArgumentFromType(arg1, BlueCore.BlueOssSoSettings::class.java)

        val showGuideLinesOnIos = arg4 as? Boolean ?: true

        return run(settings, showGuideLinesOnIos)
    }

    private suspend fun run(
        settings: BlueCore.BlueOssSoSettings?,
        showGuideLinesOnIos: Boolean
    ): BlueCore.BlueOssSoConfiguration? {
        // A NotFound error is logged by the handler with the logger passed in, and the
        // read-configuration success message is supplied; the result is null-able.
        return OssSoNfcCommands.executeOssSoNfc(
            settings,
            { it.ossSoConfiguration() },
            ReadConfigurationErrorHandler(this),
            I18nHolder.i18n.nfcOssSuccessReadConfigurationMessage,
            showGuideLinesOnIos
        ) as BlueCore.BlueOssSoConfiguration?
    }
}
