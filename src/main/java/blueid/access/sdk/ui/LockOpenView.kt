/*
 * Drives the lock-open screen from a single mutable state: callers assign state and call
 * updateView, which renders selection, waiting, success or error into the views looked up in
 * viewCreated. Until viewCreated has run, updateView does nothing, and viewCreated replays the
 * current state so nothing set earlier is lost. Choosing an access type switches back to waiting
 * before forwarding the choice, and the cancel button only forwards to the supplied callback.
 */
package blueid.access.sdk.ui

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import blueid.access.sdk.pb.BlueCore.BlueAccessType
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.ScreenContent
import net.blueid.access.sdk.R

internal class LockOpenView(
    private val activity: Activity,
    private val cancelClicked: () -> Unit
) : ScreenContent {

    /**
     * Read and replaced from outside; changing it has no visible effect until updateView runs.
     */
    var state: LockOpenState = WaitingState
    private var rootView: View? = null
    private lateinit var cancelButton: Button
    private lateinit var description: TextView
    private lateinit var title: TextView
    private lateinit var connection: ImageView
    private lateinit var accessTypesView: RecyclerView
    /**
     * Guards updateView against touching the lateinit views before viewCreated assigns them.
     */
    private var isViewCreated = false

    private fun onCancelClick(view: View) {
        cancelClicked()
    }

    private fun startAnimation(drawable: AnimationDrawable) {
        drawable.start()
    }

    private fun showAccessTypes(
        accessTypes: List<BlueAccessType>,
        onSelectAccessType: (accessType: BlueAccessType) -> Unit
    ) {
        title.text = I18nHolder.i18n.openViaOssSoSelectAccessTypeTitle
        description.text = I18nHolder.i18n.openViaOssSoSelectAccessTypeMessage
        connection.visibility = View.GONE
        accessTypesView.visibility = View.VISIBLE
        // Switches to waiting before handing the choice on, so a state the callback sets
        // afterwards is not overwritten by it.
        accessTypesView.adapter = AccessTypeAdapter(accessTypes, { accessType ->
            state = WaitingState
            updateView()
            onSelectAccessType(accessType)
        })
    }

    override fun viewCreated(view: View?) {

        rootView = view
        // A null view throws here, and each lookup throws unless its id exists in the inflated
        // layout.
        connection = view!!.findViewById<ImageView>(R.id.connection)!!
        cancelButton = view.findViewById<Button>(R.id.cancel_connection)!!
        description = view.findViewById<TextView>(R.id.description)!!
        title = view.findViewById<TextView>(R.id.title)!!

        cancelButton.setOnClickListener(::onCancelClick)

        accessTypesView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        accessTypesView.layoutManager = LinearLayoutManager(activity)

        isViewCreated = true

        // update view again just in case something was not shown before view was created
        updateView()
    }

    fun updateView() {
        if (!isViewCreated) return

        // Capturing state into s lets smart casts work on the var; states without a branch here
        // leave the views untouched.
        when (val s = state) {
            is SelectingState -> showAccessTypesAsync(s.accessTypes, s.onSelectAccessType)
            is WaitingState -> {
                accessTypesView.visibility = View.GONE
                connection.visibility = View.VISIBLE
                title.text = I18nHolder.i18n.openViaOssTitle
                description.text = I18nHolder.i18n.openViaOssWaitMessage
                connection.setImageDrawable(
                    AppCompatResources.getDrawable(
                        rootView!!.context,
                        R.drawable.animation_wifi
                    )
                )
                // The cast assumes the animation_wifi resource is an animation list; post defers
                // start until the view's queued work runs, after the drawable is attached.
                val drawable = connection.drawable as AnimationDrawable
                connection.post { startAnimation(drawable) }
            }

            is SuccessState -> {
                accessTypesView.visibility = View.GONE
                // INVISIBLE keeps the button's space so the layout does not shift.
                cancelButton.visibility = View.INVISIBLE
                title.text = s.title
                description.text = s.message
                connection.setImageDrawable(
                    AppCompatResources.getDrawable(
                        rootView!!.context,
                        R.drawable.checked
                    )
                )
            }

            is ErrorState -> {
                accessTypesView.visibility = View.GONE
                cancelButton.visibility = View.INVISIBLE
                title.text = I18nHolder.i18n.openViaOssAccessDeniedTitle
                // The title is fixed; only the message comes from the state.
                description.text = s.message
                connection.setImageDrawable(
                    AppCompatResources.getDrawable(
                        rootView!!.context,
                        R.drawable.error_circle
                    )
                )
            }
        }
    }

    fun showAccessTypesAsync(
        accessTypes: List<BlueAccessType>,
        onSelectAccessType: (accessType: BlueAccessType) -> Unit
    ) {
        // Posts to the UI thread; called from updateView on that thread it runs at once, otherwise
        // it is queued.
        activity.runOnUiThread {
            showAccessTypes(accessTypes, onSelectAccessType)
        }
    }
}
