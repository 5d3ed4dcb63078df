package blueid.access.sdk.commands.access

import blueid.access.sdk.Sdk
import blueid.access.sdk.installTestComponent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend
import stubs.card.DesfireCard

/** A kiosk refresh: the backend's frames reach the card through the SDK's NFC reader. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["blueid.access.sdk"])
class KioskRefreshTest {
    private val backend = Backend()
    private val services = installTestComponent(backend.baseUrl).let { Sdk.sdkService }

    @After
    fun stop() = backend.close()

    @Test
    fun theKioskWritesTheCardThroughTheSdk() = runBlocking {
        val card = DesfireCard(byteArrayOf(4, 1, 2, 3, 4, 5, 6))
        // Select the card level, then create application 0x0B1E99 (the card stand-in's frames)
        backend.kioskCards["04010203040506"] = Backend.KioskCard(listOf("53000000", "410B1E99"), listOf("CARD000001"))
        // The card as reader mode hands it to the SDK
        services.nfcService.initialized = true
        services.nfcService.onTagDiscovered(card.tag())
        // 3: sync events and blacklist, no dialog
        val result = BlueKioskRefreshTransponderCommand(services).run(3.0, 0.0, null)!!
        assertEquals(listOf("CARD000001"), result.updatedList.map { it.credentialId.id })
        assertEquals(setOf(0x0B1E99), card.applications)
    }
}
