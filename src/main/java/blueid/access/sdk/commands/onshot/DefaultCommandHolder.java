/*
 * Holds one shared DefaultCommandFactory, which creates VersionInfoCommand objects.
 */
package blueid.access.sdk.commands.onshot;

public abstract class DefaultCommandHolder {

    public static final DefaultCommandFactory factory = new DefaultCommandFactory();
}
