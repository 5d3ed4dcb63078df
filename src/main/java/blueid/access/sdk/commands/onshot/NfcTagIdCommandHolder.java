/*
 * Holds one shared NfcTagIdCommandFactory for creating NfcTagIdCommand objects.
 */
package blueid.access.sdk.commands.onshot;

public abstract class NfcTagIdCommandHolder {

    public static final NfcTagIdCommandFactory factory = new NfcTagIdCommandFactory();
}
