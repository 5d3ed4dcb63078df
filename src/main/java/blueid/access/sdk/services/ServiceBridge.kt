package blueid.access.sdk.services

/**
 * The SDK's logger, injected under this name and called Logger elsewhere (the same type);
 * TimberSentryLogger is the implementation the logger factory hands out.
 */
interface ServiceBridge {
    fun info(tag: String, message: String)
    fun debug(tag: String, message: String)

    /** With [sendToServer], the warning is also reported to Sentry. */
    fun warn(tag: String, message: String, sendToServer: Boolean = false)
    fun error(tag: String, message: String, throwable: Throwable? = null)
    fun logAndReport(tag: String, message: String, throwable: Throwable? = null)

    /** A failure that should never happen, logged at assert level. */
    fun terribleError(tag: String, message: String)
}
