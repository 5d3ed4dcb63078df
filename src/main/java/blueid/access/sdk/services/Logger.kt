package blueid.access.sdk.services

/**
 * The SDK's logger. ServiceBridge, the type it is injected as, extends it, and TimberSentryLogger,
 * which the logger factory hands out, implements both.
 */
interface Logger {
    fun info(tag: String, message: String)
    fun debug(tag: String, message: String)

    /** With [sendToServer], the warning is also reported to Sentry. */
    fun warn(tag: String, message: String, sendToServer: Boolean = false)
    fun error(tag: String, message: String, throwable: Throwable? = null)
    fun logAndReport(tag: String, message: String, throwable: Throwable? = null)

    /** A failure that should never happen, logged at assert level. */
    fun terribleError(tag: String, message: String)
}
