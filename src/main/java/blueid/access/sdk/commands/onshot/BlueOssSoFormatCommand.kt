/*
 * Reads optional OSS SO settings, a factory-reset flag and a UI-feedback flag from untyped
 * arguments. It wraps the flag in a FactoryResetLambda and hands that to
 * OssSoNfcCommands.executeOssSoNfc together with the localized format success message.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder

/**
 * Command to format an OSS SO transponder.
 */
class BlueOssSoFormatCommand : BlueAsyncCommand {
    /**
     * The three-argument form passes true as arg3, so callers that leave it out get showDialog =
     * true.
     */
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?) {
        run(arg0, arg1, arg2, true)
    }

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?) {
        val settings = when (arg0) {
            null -> null
            else -> getArgumentFromType(
                arg0,
                argumentType = BlueCore.BlueOssSoSettings::class.java
            ) as? BlueCore.BlueOssSoSettings
        }

        // A null value and a value that does not read as Boolean both give false, so the lambda
        // gets true only for an explicit true.
        val factoryReset = when (arg1) {
            null -> false
            else -> getArgumentFromType(
                arg1,
                argumentType = Boolean::class.javaObjectType
            ) as? Boolean ?: false
        }

        // Defaults the same way, so only an explicit false turns the dialog off.
        val showUiFeedback = when (arg3) {
            null -> true
            else -> getArgumentFromType(
                arg3,
                argumentType = Boolean::class.javaObjectType
            ) as? Boolean ?: true
        }

        val actionLambda = FactoryResetLambda(factoryReset)

        val successMessage = I18nHolder.i18n.nfcOssSuccessFormatMessage

        OssSoNfcCommands.executeOssSoNfc(
            storage = settings,
            block = actionLambda,
            successMessage = successMessage,
            showDialog = showUiFeedback
        )
    }
}
