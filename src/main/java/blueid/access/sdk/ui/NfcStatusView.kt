/*
 * Renders an NFC transponder status screen, where the icon, title, description and cancel button
 * follow the current NfcState. Callers set state and then call updateViews. Before viewCreated has
 * looked up the views, updateViews does nothing, and viewCreated then draws whatever state was set
 * in the meantime. Success and error hide the cancel button and swap the icon, while waiting and
 * idle change only text.
 */
package blueid.access.sdk.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import blueid.access.sdk.Sdk
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.ScreenContent
import net.blueid.access.sdk.R

class NfcStatusView(
    private val connectedDescriptionMsg: String = I18nHolder.nfcTransponderConnected,
    private val cancelClicked: () -> Unit
) : ScreenContent {
    /** Waiting for a card; the view's own state, apart from the open-lock view's WaitingState. */
    private object WaitingState : NfcState()

    var state: NfcState = WaitingState
    private var rootView: View? = null
    private lateinit var connection: ImageView
    private lateinit var cancelButton: Button
    private lateinit var description: TextView
    private lateinit var title: TextView
    /**
     * Guards the lateinit views, because reading them before viewCreated would throw.
     */
    private var viewReady = false

    override fun viewCreated(view: View?) {
        rootView = view
        // The root and each child lookup are asserted non-null, so a layout missing any of these
        // ids throws here.
        connection = view!!.findViewById<ImageView>(R.id.connection)!!
        cancelButton = view.findViewById<Button>(R.id.cancel_connection)!!
        description = view.findViewById<TextView>(R.id.description)!!
        title = view.findViewById<TextView>(R.id.title)!!
        cancelButton.setOnClickListener { cancelClicked() }
        viewReady = true
        updateViews()
    }

    fun updateViews() {
        if (!viewReady) return

        // Kept as a local val so the smart cast holds when reading message from the success or
        // error state.
        when (val currentState = state) {
            is WaitingState -> {
                description.text = I18nHolder.nfcWaitMessage
            }

            is IdleState -> {
                // Uses an empty title when no front activity exists to resolve the string.
                title.text = Sdk.frontActivity?.getString(R.string.dont_remove) ?: ""
                description.text = connectedDescriptionMsg
            }

            is NfcSuccessState -> {
                cancelButton.visibility = View.INVISIBLE
                title.text = ""
                description.text = currentState.message
                connection.setImageDrawable(
                    AppCompatResources.getDrawable(rootView!!.context, R.drawable.checked)
                )
            }

            is NfcErrorState -> {
                cancelButton.visibility = View.INVISIBLE
                title.text = I18nHolder.openViaOssAccessDeniedTitle
                description.text = currentState.message
                connection.setImageDrawable(
                    AppCompatResources.getDrawable(rootView!!.context, R.drawable.error_circle)
                )
            }
        }
    }
}
