/*
 * Bridge contract that adds nothing to the members of Logger.
 */
package blueid.access.sdk.services;

public interface ServiceBridge extends Logger {
}
