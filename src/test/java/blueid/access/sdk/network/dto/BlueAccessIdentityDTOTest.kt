/*
 * Checks toBlueAccessIdentity: "nfcWriter" maps to NfcWriter and status "activated" comes out as
 * "ACTIVATED". validFrom keeps its six fields and an absent validTo stays unset. The Base64
 * privateKey decodes back to the same bytes.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueCore
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BlueAccessIdentityDTOTest {
    @Test
    fun mapsRoleStatusValidityAndPrivateKey() {
        val key = byteArrayOf(48, 19, 2, 1, 0)
        val identity = BlueAccessIdentityDTO(
            identityId = "id-1", role = "nfcWriter", organization = "org", siteId = 4, status = "activated",
            validFrom = BlueLocalTimestampDTO(2024, 1, 2, 3, 4, 5),
            privateKey = Base64.getEncoder().encodeToString(key),
        ).toBlueAccessIdentity()

        assertEquals(BlueCore.BlueCredentialType.NfcWriter, identity.role)
        assertEquals("ACTIVATED", identity.status)
        assertEquals(listOf(2024, 1, 2, 3, 4, 5), identity.validFrom.run { listOf(year, month, date, hours, minutes, seconds) })
        assertFalse(identity.hasValidTo())
        assertArrayEquals(key, identity.privateKey.toByteArray())
    }
}
