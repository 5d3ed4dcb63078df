package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Sdk
import blueid.access.sdk.services.TimberSentryLogger

class ExecuteErrorLogger : (Throwable) -> Unit{
    /**
     * Casts Sdk.logger, so any other logger type throws ClassCastException here.
     */
    override operator fun invoke(error: Throwable) {
        (Sdk.logger as TimberSentryLogger).warn("executeOssSoNfc", "Error: $error")
    }

    companion object {
        /**
         * Shared instance, the default errorHandler of executeOssSoIdNfc.
         */
        val defaultErrorHandler: (Throwable) -> Unit = ExecuteErrorLogger()
    }
}
