/*
 * Bottom-sheet listener that finishes a deferred dismissal of its fragment once the sheet reaches
 * the hidden state.
 */
package blueid.access.sdk.utils;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class HiddenStateCallback extends BottomSheetBehavior.BottomSheetCallback {
    public final LayoutDialogFragment fragment;

    public HiddenStateCallback(LayoutDialogFragment fragment) {
        this.fragment = fragment;
    }

    public final void onStateChanged(View bottomSheet, int newState) {
        // 5 is BottomSheetBehavior.STATE_HIDDEN. Intermediate states such as dragging or settling
        // are ignored.
        if (newState == 5) {
            this.fragment.dismissInternal();
        }

    }

    public final void onSlide(View bottomSheet, float slideOffset) {
    }
}
