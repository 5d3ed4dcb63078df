/*
 * Checks that getWssUrl derives the socket scheme from the base URL, giving wss for the production
 * environment and ws for an http base, with the given path appended after the host and port.
 */
package blueid.access.sdk

import org.junit.Assert.assertEquals
import org.junit.Test

class EnvironmentConfigTest {
    @Test
    fun wssUrlFollowsTheSchemeOfTheBaseUrl() {
        assertEquals("wss://cloud.accessvendor.example/wsskiosk", ProdEnvironment.instance.getWssUrl("wsskiosk"))
        val local = object : EnvironmentConfig("local", "http://127.0.0.1:8080/") {}
        assertEquals("ws://127.0.0.1:8080/wsskiosk", local.getWssUrl("wsskiosk"))
    }
}
