/*
 * Raw Dagger factory that returns a new NfcTagIdCommand on every get call.
 */
package blueid.access.sdk.commands.onshot;

import dagger.internal.Factory;

public final class NfcTagIdCommandFactory implements Factory {

    @Override
    public final NfcTagIdCommand get() {
        return new NfcTagIdCommand();
    }
}
