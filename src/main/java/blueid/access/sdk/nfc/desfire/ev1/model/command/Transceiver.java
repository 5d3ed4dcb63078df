/*
 * Single contract for sending one byte frame and getting back the reply bytes.
 */
package blueid.access.sdk.nfc.desfire.ev1.model.command;

import java.io.IOException;

public interface Transceiver {
    byte[] transceive(byte[] array) throws IOException;
}
