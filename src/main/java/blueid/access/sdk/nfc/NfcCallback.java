/*
 * An empty interface with no methods, so implementing it demands nothing.
 */
package blueid.access.sdk.nfc;

public interface NfcCallback {
}
