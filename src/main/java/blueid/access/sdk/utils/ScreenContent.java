package blueid.access.sdk.utils;

import android.view.View;

public interface ScreenContent {
    /**
     * Called from onViewCreated with the inflated view, after any full-height sizing.
     */
    void viewCreated(View view);
}
