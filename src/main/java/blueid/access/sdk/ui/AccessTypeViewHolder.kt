/*
 * Wraps one access-type button and, on click, passes the item at the holder's current position to
 * the adapter callback.
 */
package blueid.access.sdk.ui

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import net.blueid.access.sdk.R

class AccessTypeViewHolder(
    private val adapter: AccessTypeAdapter,
    itemView: View
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    val button: Button = itemView.findViewById<Button>(R.id.button)!!

    init {
        button.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        val position = adapterPosition
        // NO_POSITION means the item is gone or not yet laid out, so the click is dropped rather
        // than indexing the list with -1.
        if (position != RecyclerView.NO_POSITION) {
            adapter.onSelectAccessType(adapter.accessTypes[position])
        }
    }
}
