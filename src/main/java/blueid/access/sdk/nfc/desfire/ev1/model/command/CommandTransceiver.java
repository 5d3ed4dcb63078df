/*
 * Marker type that adds no methods to Transceiver's single transceive call.
 */
package blueid.access.sdk.nfc.desfire.ev1.model.command;

public interface CommandTransceiver extends Transceiver {
}
