/*
 * Tests pure helpers with no Robolectric runner: argument parsing, the access type read from a
 * token's data file, hardware-type lookup by name, and validity start checks. Each assertion calls
 * one helper on a fixed input and compares the result with a fixed value.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.utils.DialogUtils
import blueid.access.sdk.utils.DateConverter
import com.google.protobuf.ByteString
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessRulesTest {
    /**
     * A Maintenance identity with no validFrom set.
     */
    private val identity = BlueSDK.BlueIdentity.newBuilder().setIdentityId("id-1").setRole(BlueCore.BlueCredentialType.Maintenance).build()

    @Test
    fun argumentsParsedAsThePluginPassesThem() {
        assertEquals("id-1", parseArgument<String>("id-1"))
        // A JavaScript bridge passes numbers as Double
        assertEquals(5, parseArgument<Int>(5.0))
        // An Int is widened when a Long is asked for.
        assertEquals(5L, parseArgument<Long>(5))
        assertEquals(true, parseArgument<Boolean>(true))
        // The default is returned for a null argument.
        assertEquals(false, parseArgument(null, false))
        // A message arrives as itself or, from "message:" + Base64, as its delimited bytes
        val bytes = ByteArrayOutputStream().also { identity.writeDelimitedTo(it) }.toByteArray()
        // Delimited bytes parse back into the same message.
        assertEquals(identity, parseArgument<BlueSDK.BlueIdentity>(bytes))
        assertEquals(identity, parseArgument<BlueSDK.BlueIdentity>(identity))
        // Both null without a default and an Int where a String is asked for throw BlueError with
        // InvalidArguments.
        for (wrong in listOf(null, 5)) {
            val error = assertThrows(BlueError::class.java) { parseArgument<String>(wrong) }
            assertEquals(BlueCore.BlueReturnCode.InvalidArguments, error.returnCode)
        }
    }

    @Test
    fun accessTypeComesFromTheTokensOssSoDataFile() {
        // A 20-byte data file with byte 10 set to 1 and byte 18 holding the flags. The asserts
        // below map flags 0x06, 0x02 and 0 to three access types.
        fun token(flags: Int) = BlueCore.BlueSPToken.newBuilder().setOssSo(
            BlueCore.BlueOssSoMobile.newBuilder().setDataFile(ByteString.copyFrom(ByteArray(20) { if (it == 10) 1 else if (it == 18) flags.toByte() else 0 }))
        ).build()
        // A token with no OSS SO data file gives null, not a default type.
        assertNull(DialogUtils.accessTypeOf(BlueCore.BlueSPToken.getDefaultInstance()))
        assertEquals(BlueCore.BlueAccessType.Toggle, DialogUtils.accessTypeOf(token(0x06)))
        assertEquals(BlueCore.BlueAccessType.ExtendedTime, DialogUtils.accessTypeOf(token(0x02)))
        assertEquals(BlueCore.BlueAccessType.DefaultTime, DialogUtils.accessTypeOf(token(0)))
    }

    @Test
    fun hardwareTypeFromItsNameInAnyCase() {
        // The name matches regardless of case.
        assertEquals(BlueCore.BlueHardwareType.GenericHardware, DialogUtils.parseHardwareType("genericHARDWARE"))
        // An unknown name gives null instead of throwing.
        assertNull(DialogUtils.parseHardwareType("no such hardware"))
    }

    @Test
    fun identityIsValidOnlyFromItsStart() {
        // One day in milliseconds.
        val day = 24 * 3600 * 1000L
        // An identity with no validFrom counts as started.
        assertTrue(DialogUtils.checkValidityStart(identity))
        assertTrue(DialogUtils.checkValidityStart(identity.toBuilder().setValidFrom(DateConverter.fromEpoch(System.currentTimeMillis() - day)).build()))
        // A start one day ahead is not yet valid.
        assertFalse(DialogUtils.checkValidityStart(identity.toBuilder().setValidFrom(DateConverter.fromEpoch(System.currentTimeMillis() + day)).build()))
    }
}
