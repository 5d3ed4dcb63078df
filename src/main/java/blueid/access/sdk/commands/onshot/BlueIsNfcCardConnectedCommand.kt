/*
 * Suspends until the NFC scanner service reports a connection and returns that connection's id, or
 * null when awaitConnection yields null.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.nfc.NfcScannerService
import javax.inject.Singleton

@Singleton
class BlueIsNfcCardConnectedCommand(val nfcCardConnected: NfcScannerService) :
    BlueAsyncCommand {
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        return nfcCardConnected.awaitConnection()?.id
    }
}
