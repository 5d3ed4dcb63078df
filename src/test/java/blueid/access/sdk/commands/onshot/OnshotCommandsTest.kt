/*
 * Checks how the one-shot commands and getArgumentFromType turn plugin arguments into protobuf
 * messages. Each run call gets arguments shaped the way a plugin bridge sends them: strings,
 * numbers as Double or Int, and messages either as delimited bytes (built by delimited) or as
 * message objects. The provisioning tests compare the credential type, id, site id and
 * configuration of the result. The error cases expect a BlueError with InvalidArguments. The
 * argument test pins the conversions: whole Double and Long values become Int, fractions and wrong
 * types give null, and message bytes that do not parse throw.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueOssSoCredentialTypeOssCredential
import blueid.access.sdk.pb.BlueCore.BlueOssSoProvisioningConfiguration
import blueid.access.sdk.pb.BlueCore.BlueOssSoSettings
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore._BlueTestEncodeDecode
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class OnshotCommandsTest {
    /**
     * Both provisioning tests use this configuration and expect an equal one back after the
     * command parses its delimited bytes.
     */
    private val configuration = BlueOssSoProvisioningConfiguration.newBuilder().setNumberOfDoors(4).setNumberOfEvents(20).build()

    // A message as the plugin passes it after decoding "message:" + Base64: its delimited bytes
    private fun delimited(message: com.google.protobuf.Message) =
        ByteArrayOutputStream().also { message.writeDelimitedTo(it) }.toByteArray()

    @Test
    fun standardProvisioningDataFromPluginArguments() = runBlocking {
        val command = BlueOssSoCreateStandardProvisioningDataCommand()
        // A JavaScript bridge passes the site id as a Double.
        val data = command.run("CRED000042", 7.0, delimited(configuration))
        assertEquals(BlueOssSoCredentialTypeOssCredential.Standard, data.credentialType.oss.credential)
        assertEquals("CRED000042", data.credentialId.id)
        // The 7.0 passed above comes back as the Int 7, so a whole Double is accepted as the site
        // id.
        assertEquals(7, data.siteId)
        assertEquals(configuration, data.configuration)
        // With a null configuration the standard command still builds data, only without a
        // configuration. The intervention command below rejects null instead.
        assertEquals(false, command.run("CRED000042", 7, null).hasConfiguration())
        // A site id of 0 is rejected with InvalidArguments. assertThrows takes a plain lambda, so
        // the suspending run is wrapped in its own runBlocking.
        val error = assertThrows(BlueError::class.java) { runBlocking { command.run("CRED000042", 0, null) } }
        assertEquals(BlueReturnCode.InvalidArguments, error.returnCode)
    }

    @Test
    fun interventionProvisioningDataFromPluginArguments() {
        // OssProvisionCommand.run is called here without runBlocking, so unlike the standard
        // command it is not a suspend call.
        val data = OssProvisionCommand().run("key-alias", 3, delimited(configuration))
        assertEquals(BlueOssSoCredentialTypeOssCredential.InterventionMedia, data.credentialType.oss.credential)
        assertEquals("key-alias", data.credentialId.id)
        assertEquals(3, data.siteId)
        assertEquals(configuration, data.configuration)
        val error = assertThrows(BlueError::class.java) { OssProvisionCommand().run("key-alias", 3, null) }
        assertEquals(BlueReturnCode.InvalidArguments, error.returnCode)
    }

    @Test
    fun testCommandSetsHardwareOnTheGivenMessage() {
        val given = _BlueTestEncodeDecode.newBuilder().setHardwareName("old").build()
        val result = TestEncodeDecodeCommand().run("BlueLock", 12, delimited(given))
        assertEquals(_BlueTestEncodeDecode.newBuilder().setHardwareName("BlueLock").setHardwareVersion(12).build(), result)
        // A null hardware version makes the test command throw, even though the message is given
        // as an object rather than as bytes.
        assertThrows(BlueError::class.java) { TestEncodeDecodeCommand().run("BlueLock", null, given) }
    }

    @Test
    fun argumentsParsedAsThePluginPassesThem() {
        val settings = BlueOssSoSettings.newBuilder().setMifareDesfireConfig(
            BlueOssSoSettings.getDefaultInstance().mifareDesfireConfig.toBuilder().setAid(0xF51230)
        ).build()
        // The same settings are accepted both as delimited bytes and, on the next line, as the
        // message object itself.
        assertEquals(settings, getArgumentFromType(delimited(settings), BlueOssSoSettings::class.java))
        assertEquals(settings, getArgumentFromType(settings, BlueOssSoSettings::class.java))
        // Int::class.javaObjectType is the boxed java.lang.Integer class. Both 2.0 and 2L are
        // expected to become 2.
        assertEquals(2, getArgumentFromType(2.0, Int::class.javaObjectType))
        assertEquals(2, getArgumentFromType(2L, Int::class.javaObjectType))
        // A fractional number or a string gives null rather than an exception, unlike the
        // unparseable message bytes below.
        assertNull(getArgumentFromType(2.5, Int::class.javaObjectType))
        assertNull(getArgumentFromType("MifareDesfire", Int::class.javaObjectType))
        assertEquals(true, getArgumentFromType(true, Boolean::class.javaObjectType))
        assertNull(getArgumentFromType("true", Boolean::class.javaObjectType))
        // Bytes that fail to parse as the requested message must throw InvalidArguments instead of
        // returning null.
        val error = assertThrows(BlueError::class.java) {
            getArgumentFromType(byteArrayOf(5, 1), BlueOssSoSettings::class.java)
        }
        assertEquals(BlueReturnCode.InvalidArguments, error.returnCode)
    }
}
