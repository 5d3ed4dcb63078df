/*
 * Guides the user through whichever Bluetooth setup step the context's bluetoothStep reports as
 * missing. It does this by posting a restart toast, asking for the adapter to be turned on through
 * the injected activity, or opening system settings through StartActivityCommand. run is the only
 * entry point and reads the step afresh on each call, so repeated calls follow the step as it
 * changes.
 */
package blueid.access.sdk.commands.onshot

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import blueid.access.sdk.Command
import blueid.access.sdk.StartActivityCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.utils.BluetoothStep
import blueid.access.sdk.utils.bluetoothStep
import javax.inject.Inject
import javax.inject.Provider

class BluetoothEnableCommand @Inject constructor(
    private val context: Context,
    private val activityProvider:  Provider<ComponentActivity>
) : Command {

    /**
     * Show a toast message asking the user to restart the app
     */
    private fun showRestartToast() {
        Toast.makeText(
            context,
            "Restart App once again.",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Leads the user to the step Bluetooth still needs: enabling the adapter,
     * the app's permission settings or the location settings.
     *
     * @return true only when the app has to be restarted
     */
    override fun run(): Boolean {
        // The context's bluetoothStep selects the missing step. Any unlisted value does nothing and
        // returns false.
        when (context.bluetoothStep) {
            BluetoothStep.BLUETOOTH_RESTART_PERMISSION_DENIED -> {
                // The toast is posted to the main executor so it is shown on the main thread even
                // when run is called from a background thread.
                ContextCompat.getMainExecutor(context).execute {
                    showRestartToast()
                }
                return true
            }

            BluetoothStep.BLUETOOTH_REQUEST_PERMISSION -> {
                val activity = activityProvider.get()

                try {
                    // When the provider yields no activity, the system Bluetooth settings screen
                    // is opened instead of the enable-request dialog.
                    if (activity != null) {
                        ActivityCompat.startActivityForResult(
                            activity,
                            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                            101,
                            null
                        )
                    } else {
                        StartActivityCommand(context, Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                            .run()
                    }
                    return false
                } catch (e: SecurityException) {
                    // On a SecurityException the settings screen is still opened, and then the
                    // call fails with InvalidState, so the caller does not treat the enable
                    // request as sent.
                    StartActivityCommand(context, Intent(Settings.ACTION_BLUETOOTH_SETTINGS)).run()
                    throw BlueError(BlueReturnCode.InvalidState, "Bluetooth permission was denied so enable bluetooth")
                }

            }

            BluetoothStep.BLUETOOTH_RESTART_ANDROID_12,
            BluetoothStep.BLUETOOTH_RESTART_LOCATION_PERMISSION_DENIED -> {
                // Both restart steps open this app's own details page, identified by a package:
                // URI built from the package name, where permissions can be granted.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${context.packageName}"))
                StartActivityCommand(context, intent).run()
            }

            BluetoothStep.BLUETOOTH_REQUEST_LOCATION_PERMISSION -> {
                StartActivityCommand(
                    context,
                    Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    )
                ).run()
            }

            else -> {}
        }
        return false
    }
}
