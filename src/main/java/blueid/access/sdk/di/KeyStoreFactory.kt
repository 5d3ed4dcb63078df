/*
 * Supplies the SecurityComponent binding from the KeyStoreCipher that keyStoreProvider gives. Code
 * that asks for SecurityComponent therefore receives that cipher, unchanged.
 */
package blueid.access.sdk.di

import blueid.access.sdk.security.KeyStoreCipher
import blueid.access.sdk.security.SecurityComponent
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider

class KeyStoreFactory(
  private val module: AppModule,
  private val keyStoreProvider: Provider<KeyStoreCipher>
) : Factory<SecurityComponent> {
  override fun get(): SecurityComponent {
    val instance = keyStoreProvider.get()
    return Preconditions.checkNotNullFromProvides(instance)
  }
}
