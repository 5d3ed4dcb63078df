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

/** The host's own environment: the backend stand-in listens on 127.0.0.1. */
object LocalEnvironment : EnvironmentConfig("local", "http://127.0.0.1:8080/")

/**
 * A host app as a cross-platform layer uses the SDK: it starts the SDK, prints each event and runs
 * commands by name with arguments as a plugin passes them, printing each resolve or reject.
 */
class ExampleActivity : AppCompatActivity() {
    val done = CountDownLatch(1)
    private lateinit var plugin: BluePlugin

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        Sdk.init(application, LocalEnvironment, this)
        plugin = BluePlugin(object : BluePluginDelegate {
            override fun listenerEvent(eventName: String, eventData: Map<String, Any?>) = println("event $eventName $eventData")
        })
        val bytes = ByteArrayOutputStream()
        _BlueTestEncodeDecode.newBuilder().setHardwareName("sent").build().writeDelimitedTo(bytes)
        val message = "message:" + Base64.getEncoder().encodeToString(bytes.toByteArray())
        run(
            listOf(
                listOf("versionInfo"), listOf("test", "example", 3, message), listOf("isBluetoothActive"),
                listOf("checkBluetoothPermission"), listOf("isScanningActive"), listOf("isNfcActive"),
                listOf("enableBlueLogging", false), listOf("test", 3, "example", message), listOf("noSuchCommand"),
            ),
        )
    }

    /** Decodes a "message:" result by its messageTypeName, as a plugin's other side does. */
    private fun show(result: Map<String, Any?>?): Any? {
        val type = result?.get("messageTypeName") as? String ?: return result
        val bytes = Base64.getDecoder().decode((result["data"] as String).removePrefix("message:"))
        val parse = Class.forName("blueid.access.sdk.pb.BlueCore$$type").getMethod("parseDelimitedFrom", InputStream::class.java)
        return "$type { " + TextFormat.shortDebugString(parse.invoke(null, bytes.inputStream()) as Message) + " }"
    }

    /** Runs the commands one after another, each when the previous one has answered. */
    private fun run(commands: List<List<Any?>>) {
        if (commands.isEmpty()) return done.countDown()
        val (name, args) = commands.first().let { it[0] as String to it.drop(1) + listOf(null, null, null) }
        plugin.runCommand(name, args[0], args[1], args[2], { println("$name resolve ${show(it)}"); run(commands.drop(1)); null }) {
            println("$name reject $it"); run(commands.drop(1)); null
        }
    }
}
