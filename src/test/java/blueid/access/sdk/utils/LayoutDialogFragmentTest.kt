/*
 * Shows a LayoutDialogFragment with the open_lock layout in a Robolectric activity. It checks that
 * the inflated view reaches the ScreenContent callback and sits directly inside the bottom sheet's
 * recycler_view. On dismiss, the dialog must hide and the fragment must leave the manager. The
 * main looper is idled after show and after dismiss, because fragment transactions and dialog
 * changes are posted to it.
 */
package blueid.access.sdk.utils

import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import net.blueid.access.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LayoutDialogFragmentTest {

    @Test
    fun showsLayoutInBottomSheetAndDismisses() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup creates the activity, because AppCompat views need an
        // AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        var shown: View? = null
        val dialog = LayoutDialogFragment(R.layout.open_lock, ScreenContent { shown = it }, false)
        dialog.show(activity.supportFragmentManager, "open_lock")
        shadowOf(Looper.getMainLooper()).idle()

        val root = shown!!
        assertTrue(dialog.bottomSheetDialog.isShowing)
        assertEquals(root, dialog.bottomSheetDialog.findViewById<View>(R.id.recycler_view)!!.parent)
        assertEquals("Cancel", root.requireViewById<Button>(R.id.cancel_connection).text.toString())
        val connection = root.requireViewById<ImageView>(R.id.connection)
        // animation_wifi, loaded through AppCompatResources, is expected to give an
        // AnimationDrawable.
        connection.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.animation_wifi))
        assertTrue(connection.drawable is AnimationDrawable)

        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.bottomSheetDialog.isShowing)
        assertNull(activity.supportFragmentManager.findFragmentByTag("open_lock"))
    }
}
