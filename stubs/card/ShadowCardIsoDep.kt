/*
 * Stands in for the phone's ISO-DEP link to an NFC card: a Robolectric shadow of IsoDep
 * (registered in src/test/resources/robolectric.properties) that sends each frame to the
 * DesfireCard the tag belongs to. Test-side code.
 */
package stubs.card

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var isoDep: IsoDep

    private val card: DesfireCard? get() = DesfireCard.of(isoDep.tag)

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        val card = card
        if (card == null || !isConnected()) throw TagLostException("Tag was lost.")
        return card.transceive(data)
    }
}
