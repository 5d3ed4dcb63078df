/*
 * Sends raw byte frames over an Android IsoDep tag link by passing each one straight to
 * IsoDep.transceive, which throws IOException when the exchange fails.
 */
package blueid.access.sdk.nfc.desfire.ev1.model.command;

import android.nfc.tech.IsoDep;

import java.io.IOException;

public final class IsoDepTransceiver implements Transceiver {
    public final IsoDep isoDep;

    public IsoDepTransceiver(final IsoDep isoDep) {
        super();

        this.isoDep = isoDep;
    }

    @Override
    public final byte[] transceive(final byte[] data) throws IOException {
        return isoDep.transceive(data);
    }
}
