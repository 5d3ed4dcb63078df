/*
 * Reports the NFC state as one of the strings unsupported, disabled or enabled, and opens the NFC
 * settings screen when an adapter exists but is off.
 */
package blueid.access.sdk.commands.onshot

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import blueid.access.sdk.Command
import blueid.access.sdk.StartActivityCommand
import blueid.access.sdk.services.Logger
import javax.inject.Inject

class NfcEnabledCommand @Inject constructor(
    private val logger: Logger,
    private val context: Context,
) : Command {
    private val tag = "NfcEnabledCommand"

    /**
     * The three arguments are ignored; this overload gives the same result as run().
     */
    override fun run(arg1: Any?, arg2: Any?, arg3: Any?): String = run()

    override fun run(): String {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)

        // A null default adapter means the device has no NFC hardware.
        if (nfcAdapter == null) {
            logger.warn(tag, "NFC Feature is not available")
            return "unsupported"
        }

        if (!nfcAdapter.isEnabled) {
            logger.info(tag, "NFC is not enabled so need to enable from setting")
            StartActivityCommand(this.context, Intent(Settings.ACTION_NFC_SETTINGS)).run()
            return "disabled"
        }
        return "enabled"
    }
}
