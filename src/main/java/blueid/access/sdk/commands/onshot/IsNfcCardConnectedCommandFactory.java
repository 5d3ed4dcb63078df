/*
 * Dagger factory that creates a new BlueIsNfcCardConnectedCommand on each get call, giving it the
 * NfcScannerService its provider supplies at that moment.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.nfc.NfcScannerService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IsNfcCardConnectedCommandFactory implements Factory<BlueIsNfcCardConnectedCommand> {
  public final Provider<NfcScannerService> nfcServiceProvider;

  public IsNfcCardConnectedCommandFactory(Provider<NfcScannerService> nfcServiceProvider) {
    this.nfcServiceProvider = nfcServiceProvider;
  }

  @Override
  public BlueIsNfcCardConnectedCommand get() {
    return new BlueIsNfcCardConnectedCommand(nfcServiceProvider.get());
  }
}
