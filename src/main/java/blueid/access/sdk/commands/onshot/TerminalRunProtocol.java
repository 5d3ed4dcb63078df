/*
 * Empty type; TryAccessDeviceCommandFactory gets an implementation of it through a provider.
 */
package blueid.access.sdk.commands.onshot;

public interface TerminalRunProtocol {

}
