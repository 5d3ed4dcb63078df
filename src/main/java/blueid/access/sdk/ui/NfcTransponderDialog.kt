/*
 * Runs the NFC transponder modal. showDialog builds the status view and dialog fragment on the
 * front activity's UI thread and stores them in state and dialog. success and error later reach
 * these through posted actions: each posts a message update, suspends, then posts
 * StopSessionAction.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.Sdk
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.LayoutDialogFragment
import kotlinx.coroutines.delay
import net.blueid.access.sdk.R

class NfcTransponderDialog(
    val connectedDescriptionMsg: String = I18nHolder.i18n.nfcTransponderConnected,
    val onCancel: () -> Unit,
) {

    var dialog: LayoutDialogFragment? = null
    var state: NfcStatusView? = null

    /**
     * With the default of 3000 ms, the success message stays visible for about three seconds
     * before the session stops.
     */
    suspend fun success(str: String, milisec: Int = 3000) {
        runOnUiThread(SetMessageStateAction(this, str))
        delay(milisec.toLong())
        runOnUiThread(StopSessionAction(this))
    }

    suspend fun error(str: String, milisec: Int = 4000) {
        runOnUiThread(ShowNfcErrorAction(this, str))
        delay(milisec.toLong())
        runOnUiThread(StopSessionAction(this))
    }

    fun showDialog(){
        // If there is no front activity, or it is finishing or destroyed, no dialog is shown and
        // state stays null.
        val activity = Sdk.frontActivity ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread {
            val s = NfcStatusView( connectedDescriptionMsg , NfcDialogCancelAction(this))
            this.state = s
            val f = LayoutDialogFragment(R.layout.nfc_model, s, false)
            this.dialog = f
            f.show(activity.supportFragmentManager, "nfc_model")
        }

    }

    companion object {
        /**
         * When no front activity exists, f is dropped without running.
         */
        fun runOnUiThread(f:  () -> Unit){
            Sdk.frontActivity?.runOnUiThread {
                f()
            }
        }
    }
}
