package blueid.access.sdk.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class RecomposeWithModelLambda(private val model: LockOpenViewModel, private val changed: Int): (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        // The low bit is set on the saved changed flags before they go through updateChangedFlags.
        // The incoming p2 is ignored.
        BlueTaskView(model, p1, updateChangedFlags(changed or 1))
    }
}
