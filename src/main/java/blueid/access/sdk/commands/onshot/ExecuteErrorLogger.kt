package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Sdk

class ExecuteErrorLogger : (Throwable) -> Unit{
    /**
     * Logs the failure as a warning under the executeOssSoNfc tag.
     */
    override operator fun invoke(error: Throwable) {
        Sdk.logger.warn("executeOssSoNfc", "Error: $error")
    }

    companion object {
        /**
         * Shared instance, the default errorHandler of executeOssSoIdNfc.
         */
        val defaultErrorHandler: (Throwable) -> Unit = ExecuteErrorLogger()
    }
}
