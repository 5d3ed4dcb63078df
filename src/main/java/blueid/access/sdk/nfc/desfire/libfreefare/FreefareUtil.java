/*
 * Empty final utility holder with no members or behavior.
 */
package blueid.access.sdk.nfc.desfire.libfreefare;

public final class FreefareUtil {
}
