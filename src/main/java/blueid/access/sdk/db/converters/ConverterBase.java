/*
 * An empty abstract class that declares no members, fields or methods.
 */
package blueid.access.sdk.db.converters;

public abstract class ConverterBase {
}
