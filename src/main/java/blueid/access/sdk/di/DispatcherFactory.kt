/*
 * Supplies a coroutine dispatcher backed by a fixed pool of two threads. Every get call creates a
 * new pool and dispatcher.
 */
package blueid.access.sdk.di

import dagger.internal.Factory
import dagger.internal.Preconditions
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

class DispatcherFactory(private val module: AppModule) : Factory<CoroutineDispatcher> {
  override fun get(): CoroutineDispatcher {
    val instance = Executors.newFixedThreadPool(2).asCoroutineDispatcher()
    return Preconditions.checkNotNullFromProvides(instance)
  }
}
