/*
 * Shows each access type as a button in a RecyclerView and reports taps through
 * onSelectAccessType. Each holder gets the adapter itself, so on click it reads the item from
 * accessTypes and calls the callback, while onBindViewHolder only sets the label.
 */
package blueid.access.sdk.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder
import net.blueid.access.sdk.R

class AccessTypeAdapter(
    val accessTypes: List<BlueCore.BlueAccessType>,
    val onSelectAccessType: (BlueCore.BlueAccessType) -> Unit
) : RecyclerView.Adapter<AccessTypeViewHolder>() {

    override fun getItemCount(): Int = accessTypes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessTypeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.access_type_button, parent, false)
        return AccessTypeViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: AccessTypeViewHolder, position: Int) {
        val accessType = accessTypes[position]
        // The five known types get localized labels. Any other enum value falls back to its
        // constant name, so the button always gets some text.
        holder.button.text = when (accessType) {
            BlueCore.BlueAccessType.DEFAULT -> I18nHolder.accessTypeDefaultTime
            BlueCore.BlueAccessType.EXTENDED -> I18nHolder.accessTypeExtendedTime
            BlueCore.BlueAccessType.TOGGLE -> I18nHolder.accessTypeToggle
            BlueCore.BlueAccessType.CLOSE -> I18nHolder.accessTypeClose
            BlueCore.BlueAccessType.CUSTOM -> I18nHolder.accessTypeCustomTime
            else -> accessType.name
        }
    }
}
