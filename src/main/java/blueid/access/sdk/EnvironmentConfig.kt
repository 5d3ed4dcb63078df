/*
 * Describes an environment by its name and base URL, and derives a WebSocket address from them.
 */
package blueid.access.sdk

abstract class EnvironmentConfig(val name: String, val baseUrl: String) {
    val isProduction get() = this@EnvironmentConfig == ProdEnvironment.instance
    val isDev get() = this@EnvironmentConfig == DevEnvironment.instance

    /**
     * Swaps http for ws, or https for wss, and then appends the path.
     */
    fun getWssUrl(path: String): String {
        return if (baseUrl.startsWith("http://")) {
            baseUrl.replace("http", "ws") + path
        } else {
            baseUrl.replace("https", "wss") + path
        }
    }
}
