/*
 * Lock-open state offering access types to choose from, with the callback that receives the
 * choice.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.pb.BlueCore.BlueAccessType

internal data class SelectingState(
    val accessTypes: List<BlueAccessType>,
    val onSelectAccessType: (accessType: BlueAccessType) -> Unit
) : LockOpenState() {

    override fun toString() = "Selecting(accessTypes=$accessTypes, onSelectAccessType=$onSelectAccessType)"
}
