/*
 * Supplies BlueApiService by having the Retrofit instance from retrofitProvider create the
 * interface implementation. Each get call runs create again and returns a new proxy.
 */
package blueid.access.sdk.di

import blueid.access.sdk.network.BlueApiService
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider
import retrofit2.Retrofit

internal class BlueApiServiceFactory(
  private val module: AppModule,
  private val retrofitProvider: Provider<Retrofit>
) : Factory<BlueApiService> {
  override fun get(): BlueApiService {
    val instance = retrofitProvider.get().create(
        BlueApiService::class.java)
    return Preconditions.checkNotNullFromProvides(instance)
  }
}
