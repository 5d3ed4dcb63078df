/*
 * Returns the terminal repository from Sdk afresh on each call.
 */
package blueid.access.sdk

import blueid.access.sdk.repositories.BlueRepository

object TerminalRepositoryProvider : () -> BlueRepository {
    override fun invoke(): BlueRepository {
        return Sdk.terminalRepository
    }

}
