/*
 * Routes ServiceBridge log calls to Timber under the given tag. Only warn with sendToServer and
 * logAndReport also go to Sentry, through a private report step that returns early when the Sentry
 * class is absent or Sentry is disabled.
 */
package blueid.access.sdk.services

import io.sentry.Sentry
import timber.log.Timber

class TimberSentryLogger : ServiceBridge {

    override fun info(tag: String, message: String) {
        Timber.tag(tag).i(message)
    }

    override fun warn(tag: String, message: String, sendToServer: Boolean) {
        Timber.tag(tag).w(message)
        if (sendToServer) report(message, null)
    }

    override fun debug(tag: String, message: String) {
        Timber.tag(tag).d(message)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        Timber.tag(tag).e(throwable, message)
    }

    override fun logAndReport(tag: String, message: String, throwable: Throwable?) {
        // Logs at error level before reporting.
        error(tag, message, throwable)
        report(message, throwable)
    }

    override fun terribleError(tag: String, message: String) {
        Timber.tag(tag).wtf(message)
    }

    private fun report(message: String, throwable: Throwable?) {
        // Sentry is optional at runtime; skip reporting when it is not on the classpath.
        try {
            Class.forName("io.sentry.Sentry")
        } catch (e: ClassNotFoundException) {
            return
        }

        if (Sentry.isEnabled()) {
            // With no throwable, the message is wrapped in a new Exception so there is still
            // something to capture.
            val reportThrowable = throwable ?: Exception(message)
            Sentry.captureException(reportThrowable)
        }
    }
}
