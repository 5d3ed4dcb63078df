/*
 * Appends a string and then a separator to a builder and returns the builder's whole text.
 */
package blueid.access.sdk;

public abstract class StringAppender {

    public static String append2(StringBuilder sb, String str, char separator) {
        return sb.append(str).append(separator).toString();
    }
}
