/*
 * Empty callback marker interface with no methods.
 */
package blueid.access.sdk.services;

public interface ServiceCallback {
}
