package blueid.access.sdk.di;

import androidx.activity.ComponentActivity;

/**
 * Gives the activity in front, or null while there is none.
 */
public interface CurrentActivityProvider {
    ComponentActivity provideCurrentActivity();
}
