/*
 * Runs VersionInfoCommand against the native library under Robolectric and expects version 1.0,
 * build 1. Sdk is touched first so that the library is loaded.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Sdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionInfoCommandTest {
    @Test
    fun versionInfoIsDecodedFromTheNativeLibrary() {
        Sdk.isInitalized // the first touch of Sdk loads blueid-lib
        val info = VersionInfoCommand().run()
        assertEquals(listOf(1, 0, 1), listOf(info.vermaj, info.vermin, info.buildnr))
    }
}
