/*
 * Nordic DFU service that sends notification taps to the class of Sdk.frontActivity, which must be
 * non-null, with debug off.
 */
package blueid.access.sdk.dfu

import android.app.Activity
import blueid.access.sdk.Sdk
import no.nordicsemi.android.dfu.DfuBaseService

class BlueDFUService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> {
        return Sdk.frontActivity!!.javaClass
    }

    override fun isDebug(): Boolean {
        return false
    }
}
