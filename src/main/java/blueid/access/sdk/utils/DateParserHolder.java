/*
 * Holds a static reference to the shared DateConverter INSTANCE singleton.
 */
package blueid.access.sdk.utils;

public abstract class DateParserHolder {
    public static final DateConverter COMPANION = DateConverter.INSTANCE;

    public DateParserHolder() {
    }
}
