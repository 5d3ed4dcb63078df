/*
 * Exposes an IsoDepTransceiver as a CommandTransceiver, handing each byte frame unchanged to the
 * wrapped transceiver and returning its reply as is.
 */
package blueid.access.sdk.nfc.desfire.ev1.model.command;

import java.io.IOException;

public final class WrappingTransceiver implements CommandTransceiver {
    public final Transceiver transceiver;

    public WrappingTransceiver(final IsoDepTransceiver transceiver) {
        super();

        this.transceiver = transceiver;
    }

    @Override
    public final byte[] transceive(final byte[] bytes) throws IOException {
        return transceiver.transceive(bytes);
    }
}
