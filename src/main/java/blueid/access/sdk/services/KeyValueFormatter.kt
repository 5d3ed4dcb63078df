/*
 * Formats a map entry as key=value, for example mode=on.
 */
package blueid.access.sdk.services

object KeyValueFormatter : (Map.Entry<String, String>) -> String {
    override fun invoke(entry: Map.Entry<String, String>): String {
        return "${entry.key}=${entry.value}"
    }
}
