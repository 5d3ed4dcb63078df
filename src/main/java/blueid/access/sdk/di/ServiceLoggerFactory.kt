/*
 * Supplies the ServiceBridge binding from the TimberSentryLogger that loggerProvider gives.
 * Anything asking for ServiceBridge therefore logs through that logger.
 */
package blueid.access.sdk.di

import blueid.access.sdk.services.ServiceBridge
import blueid.access.sdk.services.TimberSentryLogger
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider

class ServiceLoggerFactory(
  private val module: AppModule,
  private val loggerProvider: Provider<TimberSentryLogger>
) : Factory<ServiceBridge> {
  override fun get(): ServiceBridge {
    val instance = loggerProvider.get()
    return Preconditions.checkNotNullFromProvides(instance)
  }
}
