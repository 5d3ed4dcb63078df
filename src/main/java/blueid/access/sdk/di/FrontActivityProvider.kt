package blueid.access.sdk.di

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity

class FrontActivityProvider : CurrentActivityProvider {
    /**
     * Null until an activity has been set.
     */
    var frontActivity: AppCompatActivity? = null

    override fun provideCurrentActivity(): ComponentActivity?  = frontActivity
}
