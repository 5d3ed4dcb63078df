/*
 * Empty interface with no methods, usable only as a common type.
 */
package blueid.access.sdk.data;

public interface SealedMarker {
}
