/*
 * Supplies the TerminalRunProtocol binding from terminalRunProvider. A LoggerCommand is already a
 * TerminalRunProtocol, so no adapter is needed, and checkNotNullFromProvides throws if the
 * provider returns null.
 */
package blueid.access.sdk.di

import blueid.access.sdk.commands.onshot.LoggerCommand
import blueid.access.sdk.commands.onshot.TerminalRunProtocol
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider

class TerminalRunFactory(
  private val module: AppModule,
  private val terminalRunProvider: Provider<LoggerCommand>
) : Factory<TerminalRunProtocol> {
  override fun get(): TerminalRunProtocol {
    // The LoggerCommand is returned unchanged wherever a TerminalRunProtocol is requested.
    val instance = terminalRunProvider.get()
    return Preconditions.checkNotNullFromProvides(instance)
  }
}
