package blueid.access.sdk.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import blueid.access.sdk.BluePlugin
import blueid.access.sdk.BluePluginDelegate
import blueid.access.sdk.EnvironmentConfig
import blueid.access.sdk.Sdk
import blueid.access.sdk.pb.BlueCore._BlueTestEncodeDecode
import com.google.protobuf.Message
import com.google.protobuf.TextFormat
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64
import java.util.concurrent.CountDownLatch

/** The host's own environment: the backend at the address its intent gives (the stand-in's, on 127.0.0.1). */
class LocalEnvironment(baseUrl: String) : EnvironmentConfig("local", baseUrl)

/**
 * A host app as a cross-platform layer uses the SDK: it starts the SDK, prints each event and runs
 * commands by name with arguments as a plugin passes them, printing each resolve or reject.
 */
class ExampleActivity : AppCompatActivity() {
    val done = CountDownLatch(1)
    private lateinit var plugin: BluePlugin
    private var doorFound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        Sdk.init(application, LocalEnvironment(intent.getStringExtra("baseUrl")!!), this)
        plugin = BluePlugin(object : BluePluginDelegate {
            override fun listenerEvent(eventName: String, eventData: Map<String, Any?>) {
                println("event $eventName $eventData")
                // Once the scan has found a door, the identity opens it
                if (eventName == "deviceAdded" && !doorFound) {
                    doorFound = true
                    run(listOf(listOf("tryAccessDevice", "E1", "T1"), listOf("stopScanning")), done::countDown)
                }
            }
        })
        val bytes = ByteArrayOutputStream()
        _BlueTestEncodeDecode.newBuilder().setHardwareName("sent").build().writeDelimitedTo(bytes)
        val message = "message:" + Base64.getEncoder().encodeToString(bytes.toByteArray())
        run(
            listOf(
                listOf("versionInfo"), listOf("test", "example", 3, message), listOf("isBluetoothActive"),
                listOf("checkBluetoothPermission"), listOf("isScanningActive"), listOf("isNfcActive"),
                listOf("enableBlueLogging", false), listOf("test", 3, "example", message), listOf("noSuchCommand"),
                listOf("claimIdentity", "EXAMPLE-CODE"), listOf("synchronizeIdentity", "E1"), listOf("startScanning"),
            ),
        ) {}
    }

    /** Decodes a "message:" result by its messageTypeName, as a plugin's other side does. */
    private fun show(result: Map<String, Any?>?): Any? {
        val type = result?.get("messageTypeName") as? String ?: return result
        val bytes = Base64.getDecoder().decode((result["data"] as String).removePrefix("message:"))
        val messageClass = listOf("BlueCore", "BlueSDK", "BlueSystem", "BlueLock")
            .firstNotNullOf { runCatching { Class.forName("blueid.access.sdk.pb.$it$$type") }.getOrNull() }
        val parse = messageClass.getMethod("parseDelimitedFrom", InputStream::class.java)
        return "$type { " + TextFormat.shortDebugString(parse.invoke(null, bytes.inputStream()) as Message) + " }"
    }

    /** Runs the commands one after another, each when the previous one has answered, then [then]. */
    private fun run(commands: List<List<Any?>>, then: () -> Unit) {
        if (commands.isEmpty()) return then()
        val (name, args) = commands.first().let { it[0] as String to it.drop(1) + listOf(null, null, null) }
        plugin.runCommand(name, args[0], args[1], args[2], { println("$name resolve ${show(it)}"); run(commands.drop(1), then); null }) {
            println("$name reject $it"); run(commands.drop(1), then); null
        }
    }
}
