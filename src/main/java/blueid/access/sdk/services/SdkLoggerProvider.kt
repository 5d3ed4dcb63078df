/*
 * Exposes Sdk.logger both as an untyped function result and as a typed property.
 */
package blueid.access.sdk.services

import blueid.access.sdk.Sdk

object SdkLoggerProvider : () -> Any? {
    override fun invoke(): Any? = Sdk.logger

    val logger: Logger get() = Sdk.logger
}
