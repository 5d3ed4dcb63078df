/*
 * Supplies the application context of the module's context; checkNotNullFromProvides throws if it
 * is null.
 */
package blueid.access.sdk.di

import android.content.Context
import dagger.internal.Factory
import dagger.internal.Preconditions

class ApplicationContextFactory(private val module: AppModule) : Factory<Context> {
  override fun get(): Context {
    val instance = module.context.getApplicationContext()
    return Preconditions.checkNotNullFromProvides(instance)
  }
}
