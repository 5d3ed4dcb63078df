/*
 * Casts the notifier provider's result to ComponentActivity, for use as a lazy initializer.
 */
package blueid.access.sdk.commands.nearby

import androidx.activity.ComponentActivity

class ActivityProviderLambda(val notifier: BeaconNotifier) : () -> ComponentActivity {
    override fun invoke(): ComponentActivity = notifier.activityProvider.get() as ComponentActivity
}
