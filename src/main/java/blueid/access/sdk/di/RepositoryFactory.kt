/*
 * Builds BlueRepository as a TerminalTokenRepositoryImpl. It is wired with the identity, terminal
 * public key and token DAOs of the Room database, plus the security component and service logger.
 * Each get call fetches every dependency from its provider once and builds a new repository.
 */
package blueid.access.sdk.di

import blueid.access.sdk.db.BlueAppDatabase
import blueid.access.sdk.repositories.BlueRepository
import blueid.access.sdk.repositories.TerminalTokenRepositoryImpl
import blueid.access.sdk.security.SecurityComponent
import blueid.access.sdk.services.ServiceBridge
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider

class RepositoryFactory(
  private val module: AppModule,
  private val databaseProvider: Provider<BlueAppDatabase>,
  private val keyStoreProvider: Provider<SecurityComponent>,
  private val loggerProvider: Provider<ServiceBridge>
) : Factory<BlueRepository> {
  override fun get(): BlueRepository {
    val database = databaseProvider.get()
    val keyStore = keyStoreProvider.get()
    val logger = loggerProvider.get()
    // All three DAOs come from the single database instance fetched above.
    val instance =
        TerminalTokenRepositoryImpl(database.identityDao(), database.terminalPublicKeyDao(), database.tokenDao(), keyStore, logger)
    return Preconditions.checkNotNullFromProvides(instance)
  }
}
