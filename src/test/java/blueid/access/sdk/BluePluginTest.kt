/*
 * Checks how BluePlugin turns SDK results and events into the string-keyed maps a host plugin
 * receives. CommandResultHandler and TerminalResultsHandler are fed Results directly, and the test
 * records what they pass to the resolve and reject lambdas. Events are fired through
 * BlueEventListenerManager and land in the delegate's list without being added explicitly, so
 * building the plugin registers it as a listener; tearDown removes it. Byte payloads travel as
 * Base64 text after a "message:" prefix, and errors travel as a return code plus its message.
 */
package blueid.access.sdk

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.data.BlueTerminalResult
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueSDK.BlueDeviceInfo
import blueid.access.sdk.services.BlueEventListenerManager
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["blueid.access.sdk"])
class BluePluginTest {
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val resolved = mutableListOf<Map<String, Any?>?>()
    private val rejected = mutableListOf<Map<String, Any?>>()
    private lateinit var plugin: BluePlugin

    @Before
    fun setUp() {
        installTestComponent()
        plugin = BluePlugin(object : BluePluginDelegate {
            override fun listenerEvent(eventName: String, eventData: Map<String, Any?>) {
                events += eventName to eventData
            }
        })
    }

    @After
    fun tearDown() = BlueEventListenerManager.removeBlueEventListener(plugin)

    @Test
    fun commandResultsBecomeResolveAndRejectMaps() {
        // Five results in order: typed bytes, a boolean, nothing, untyped bytes and a failure. The
        // untyped bytes are rejected rather than resolved, so resolved ends with three entries and
        // rejected with two.
        val handler = CommandResultHandler(plugin, { resolved += it; null }, { rejected += it; null }, "test")
        handler(Result.success(BlueCommandResult(byteArrayOf(1, 2), "BlueVersionInfo")))
        handler(Result.success(BlueCommandResult(true, null)))
        handler(Result.success(BlueCommandResult(null, null)))
        handler(Result.success(BlueCommandResult(byteArrayOf(1), null)))
        handler(Result.failure(BlueError(BlueReturnCode.Timeout)))
        // The bytes 1, 2 encode in Base64 as AQI=, so the typed result resolves to "message:AQI="
        // with its type name; a result with no data resolves with null instead of a map.
        assertEquals(
            listOf(mapOf("data" to "message:AQI=", "messageTypeName" to "BlueVersionInfo"), mapOf("data" to true), null),
            resolved,
        )
        // Bytes without a type name are rejected with the code's name as a string, not its number.
        assertEquals("InvalidArguments", rejected[0]["error"])
        // A BlueError is rejected with its numeric code and the text that belongs to that code.
        assertEquals(mapOf("error" to BlueReturnCode.Timeout.number, "message" to "A timeout has occurred"), rejected[1])
    }

    @Test
    fun terminalResultsResolveWithStatusAndOptionalData() {
        val handler = TerminalResultsHandler({ resolved += it; null }, plugin, { rejected += it; null })
        handler(Result.success(listOf(BlueTerminalResult(BlueReturnCode.Ok, byteArrayOf(1, 2)), BlueTerminalResult(BlueReturnCode.SPErrorStatusCode, null))))
        handler(Result.failure(BlueError(BlueReturnCode.SdkDeviceNotFound)))
        // Each terminal result becomes a map with its numeric status, Ok being 0, and carries data
        // only when it has bytes.
        assertEquals(
            mapOf("results" to listOf(mapOf("statusCode" to 0, "data" to "message:AQI="), mapOf("statusCode" to BlueReturnCode.SPErrorStatusCode.number))),
            resolved.single(),
        )
        assertEquals(BlueReturnCode.SdkDeviceNotFound.number, rejected.single()["error"])
    }

    @Test
    fun eventsReachTheDelegateUnderLowerCamelNames() {
        BlueEventListenerManager.blueFireListeners(BlueEventType.TerminalResult(BlueTerminalResult(BlueReturnCode.Ok, byteArrayOf(1, 2))))
        BlueEventListenerManager.blueFireListeners(BlueEventType.DeviceAdded(BlueDeviceInfo.newBuilder().setDeviceId("A1").build()))
        // In events the status code arrives as the string "0", unlike the number the terminal
        // handler resolves with.
        assertEquals("terminalResult" to mapOf("statusCode" to "0", "data" to "message:AQI="), events[0])
        assertEquals("deviceAdded", events[1].first)
        assertEquals("BlueDeviceInfo", events[1].second["messageTypeName"])
        // The device info is carried as length-delimited protobuf, so it is parsed with
        // parseDelimitedFrom once the prefix is stripped.
        val bytes = Base64.getDecoder().decode((events[1].second["data"] as String).removePrefix("message:"))
        assertEquals("A1", BlueDeviceInfo.parseDelimitedFrom(bytes.inputStream()).deviceId)
    }

    @Test
    fun terminalRunRejectsDataWithoutTheMessagePrefix() {
        // The data lacks the "message:" prefix, so the run is rejected with InvalidArguments and
        // nothing is resolved.
        val request = JSONObject().put("action", "STATUS").put("data", "AQI=")
        plugin.terminalRun("identity", "device", 5.0, listOf(request), { resolved += it; null }, { rejected += it; null })
        assertEquals(BlueReturnCode.InvalidArguments.number, rejected.single()["error"])
        assertEquals(emptyList<Map<String, Any?>?>(), resolved)
    }
}
