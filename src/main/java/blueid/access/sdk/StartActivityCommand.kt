/*
 * Command that starts the given intent from the given context in a new task and reports true.
 */
package blueid.access.sdk

import android.content.Context
import android.content.Intent

class StartActivityCommand(
    private val context: Context,
    private val intent: Intent
) : Command {
    override fun run(): Boolean {
        // Plain assignment replaces any flags already on the intent; NEW_TASK is required when the
        // context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        context.startActivity(intent)

        return true
    }

}
