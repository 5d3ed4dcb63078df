/*
 * Bridges a plugin interface built on strings and maps to the SDK's command runner and event
 * system. runCommand and terminalRun decode their arguments, hand them to BlueCommands, and wrap
 * the resolve and reject callbacks in result handlers. blueEvent turns each SDK event into a map
 * and forwards it to the delegate. Binary payloads cross this boundary as strings made of a
 * "message:" prefix followed by Base64, which convertArg decodes and convertResult produces.
 */
package blueid.access.sdk

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.data.BlueTerminalRequest
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.BlueEventListener
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.utils.encodeMessage
import com.google.protobuf.Message
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONObject

class BluePlugin(private val delegate: BluePluginDelegate? = null) : BlueEventListener {

	private val TAG = "BluePlugin"
	private val logger by lazy { Sdk.logger }

	/**
	 * Each instance starts receiving events as soon as it is built. With a null delegate,
	 * fireListener drops them.
	 */
	init {
		BlueEventListenerManager.blueAddEventListener(this)
	}

	@OptIn(ExperimentalEncodingApi::class)
	private fun convertArg(value: Any?): Any? {
		// Only strings that start with "message:" are decoded, and the substring skips those 8
		// characters, so "message:AQI=" yields the bytes 1 and 2. Other values, including null,
		// pass through unchanged.
		if (value is String) {
			if (value.startsWith("message:")) {
				return Base64.decode(value.substring(8))
			}
		}
		return value
	}

	@OptIn(ExperimentalEncodingApi::class)
	internal fun convertResult(result: ByteArray?): String {
		return if (result != null) "message:${Base64.encode(result)}" else ""
	}

	internal fun rejectError(error: Throwable, reject: (Map<String, Any?>) -> Void?) {
		logger.logAndReport(TAG, "Error in plugin", error)
		// A BlueError sends its own return code as a number. Any other throwable sends the generic
		// Error code as a string, plus a fallback message when it has none.
		if (error is BlueError) {
			reject(
				mapOf(
					"error" to error.returnCode.number,
					"message" to error.message,
				),
			)
		} else {
			reject(
				mapOf(
					"error" to BlueCore.BlueReturnCode.Error.number.toString(),
					"message" to (error.message ?: CommandErrorMessage(error)()),
				),
			)
		}
	}

	private fun convertToEventData(msg: Message): Map<String, Any?> {
		val msgTypeName = msg::class.simpleName
		val msgData = encodeMessage(msg)
		// simpleName is null for anonymous classes, and then an error map replaces the data.
		return if (msgTypeName != null) {
			mapOf(
				"data" to convertResult(msgData),
				"messageTypeName" to msgTypeName,
			)
		} else {
			mapOf(
				"error" to "Missing messageTypeName on blueEvent in Plugin",
			)
		}
	}

	private fun fireListener(eventName: String, eventData: Map<String, Any?>) {
		logger.info(TAG, "Firing listener for Plugin event $eventName")
		delegate?.listenerEvent(firstLetterToLower(eventName), eventData)
	}

	/**
	 * DeviceAdded becomes deviceAdded, and an empty name is returned as it is.
	 */
	private fun firstLetterToLower(event: String): String {
		return if (event.isEmpty()) {
			event
		} else {
			"${event[0].lowercaseChar()}${event.substring(1)}"
		}
	}

	fun runCommand(
		command: String,
		accessSessionConfig: Any?,
		requestData: Any?,
		requestData2: Any?,
		resolve: (Map<String, Any?>?) -> Void?,
		reject: (Map<String, Any?>) -> Void?,
	) {
		logger.info(TAG, "Running command $command")
		BlueCommands.blueRunCommand(
			command = command,
			arg0 = convertArg(accessSessionConfig),
			arg1 = convertArg(requestData),
			arg2 = convertArg(requestData2),
			completion = CommandResultHandler(
				this,
				resolve,
				reject,
				command,
			),
		)
	}

	override fun blueEvent(event: BlueEventType) {
		val eventData: Map<String, Any?>
		logger.info(TAG, "Received event ${event::class.simpleName}")
		// The device events share the message encoding, and TerminalResult sends its status number
		// as a string. Unlisted event types send an empty data string.
		when (event) {
			is BlueEventType.TerminalResult -> {
				eventData = mapOf(
					"statusCode" to event.data.status.number.toString(),
					"data" to convertResult(event.data.data),
				)
			}

			is BlueEventType.DeviceAdded -> {
				eventData = convertToEventData(event.data)
			}

			is BlueEventType.DeviceNearByDetected -> {
				eventData = convertToEventData(event.data)
			}

			is BlueEventType.DeviceNearByLost -> {
				eventData = convertToEventData(event.data)
			}

			is BlueEventType.DeviceRemoved -> {
				eventData = convertToEventData(event.data)
			}

			is BlueEventType.DeviceUpdated -> {
				eventData = convertToEventData(event.data)
			}

			is BlueEventType.BluetoothStateChanged -> {
				eventData =
					mapOf("data" to event.state)
			}

			else -> {
				eventData = mapOf("data" to "")
			}
		}
		fireListener(event::class.simpleName ?: "", eventData)
	}

	fun terminalRun(
		identityID: String,
		deviceID: String,
		timeoutSeconds: Double,
		requestValues: List<Any>,
		resolve: (Map<String, Any?>) -> Void?,
		reject: (Map<String, Any?>) -> Void?,
	) {
		val requests = mutableListOf<BlueTerminalRequest>()
		try {
			requests.addAll(
				requestValues.map {
					// An entry that is not a JSONObject, has no action, or has data that does not
					// decode to bytes rejects the whole batch with InvalidArguments.
					if (it !is JSONObject) throw BlueError(BlueCore.BlueReturnCode.InvalidArguments)
					val action = it["action"] as? String ?: throw BlueError(BlueCore.BlueReturnCode.InvalidArguments)

					val rawData = if (it.has("data")) it.getString("data") else null
					val data: ByteArray? = if (rawData.isNullOrEmpty()) {
						null
					} else {
						convertArg(rawData) as? ByteArray ?: throw BlueError(BlueCore.BlueReturnCode.InvalidArguments)
					}
					BlueTerminalRequest(
						action,
						data,
					)
				},
			)
		} catch (e: Throwable) {
			rejectError(e, reject)
			return
		}
		// A zero or negative timeout falls back to 30 seconds.
		val timeout = if (timeoutSeconds <= 0) 30.0 else timeoutSeconds

		BlueCommands.blueRunTerminalCommand(
			identityId = identityID,
			deviceID = deviceID,
			timeoutSeconds = timeout,
			requests = requests,
			completion = TerminalResultsHandler(resolve, this, reject),
		)
	}
}
