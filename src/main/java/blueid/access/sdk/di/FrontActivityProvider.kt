package blueid.access.sdk.di

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity

class FrontActivityProvider : ComponentBuilder {
    /**
     * Must be set before provideCurrentActivity is called, or lateinit throws.
     */
    lateinit var frontActivity: AppCompatActivity

    override fun provideCurrentActivity(): ComponentActivity  = frontActivity
}
