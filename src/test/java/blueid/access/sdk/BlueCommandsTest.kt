/*
 * Drives BlueCommands.blueRunCommand by name and checks the Result that each callback delivers. A
 * command is refused with Unavailable until InitializationFlag is set, and whenever its name is
 * unknown. Message results come back as length-delimited protobuf bytes with a type name. A
 * callback that throws does not stop later commands. Each test installs the test component first
 * and clears the initialized flag afterwards, so a test that sets the flag does not leave it set
 * for the next one.
 */
package blueid.access.sdk

import blueid.access.sdk.commands.onshot.InitializationFlag
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore._BlueTestEncodeDecode
import blueid.access.sdk.utils.I18nHolder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["blueid.access.sdk"])
class BlueCommandsTest {
    /**
     * Each command's callback fills this queue and run drains it; JUnit creates a fresh instance
     * for each test, so answers never carry over between tests.
     */
    private val results = LinkedBlockingQueue<Result<BlueCommandResult>>()

    @Before
    fun setUp() = installTestComponent()

    @After
    fun tearDown() = InitializationFlag.initialized.set(false)

    /**
     * Blocks for up to ten seconds for the callback's Result; the !! turns a command that never
     * answers into a NullPointerException rather than a hang.
     */
    private fun run(command: String, arg0: Any? = null, arg1: Any? = null, arg2: Any? = null): Result<BlueCommandResult> {
        BlueCommands.blueRunCommand(command, arg0, arg1, arg2) { results.put(it) }
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    /**
     * Only meaningful on a failed Result whose exception is a BlueError; on a success the
     * exception is null and the cast throws.
     */
    private fun Result<*>.code() = (exceptionOrNull() as BlueError).returnCode

    @Test
    fun commandsRunOnlyWhenInitializedAndKnown() {
        // Before the flag is set, even a known command is refused with Unavailable, the same code
        // an unknown name gets once the flag is on.
        assertEquals(BlueReturnCode.Unavailable, run("isScanningActive").code())
        InitializationFlag.initialized.set(true)
        assertEquals(BlueReturnCode.Unavailable, run("noSuchCommand").code())
        assertEquals(BlueCommandResult(false, null), run("isScanningActive").getOrThrow())
    }

    @Test
    fun plainCommandsTakeTheirArgumentsAndEncodeMessageResults() {
        InitializationFlag.initialized.set(true)
        val message = _BlueTestEncodeDecode.getDefaultInstance()
        val result = run("test", "hw", 3, I18nHolder.encode(message)).getOrThrow()
        assertEquals("_BlueTestEncodeDecode", result.messageTypeName)
        val decoded = _BlueTestEncodeDecode.parseDelimitedFrom((result.data as ByteArray).inputStream())
        assertEquals("hw", decoded.hardwareName)
        assertEquals(3, decoded.hardwareVersion)
    }

    @Test
    fun aTaskThatFailsLeavesTheQueueToTheNextOne() {
        InitializationFlag.initialized.set(true)
        // Nothing is polled for this call; the check is only that the following command still gets
        // its answer after this callback threw.
        BlueCommands.blueRunCommand("isScanningActive", null, null, null) { throw IllegalStateException("The host's callback failed") }
        assertEquals(BlueCommandResult(false, null), run("isScanningActive").getOrThrow())
    }

    @Test
    fun asyncCommandsRunThroughTheirSuspendingRun() {
        InitializationFlag.initialized.set(true)
        // An async command's suspending run reaches the callback like a plain one, here with
        // neither data nor a type name.
        assertEquals(BlueCommandResult(null, null), run("checkIfNfcCardConnected").getOrThrow())
    }
}
