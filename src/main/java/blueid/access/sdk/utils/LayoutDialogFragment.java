/*
 * Shows a layout inside a transparent-themed BottomSheetDialog and lets the caller fill in the
 * view through a ScreenContent listener. onCreateDialog creates and stores the dialog, which
 * onViewCreated later reads. When the sheet is hideable and set to animate, both dismiss paths
 * first slide the sheet to hidden and only then dismiss. allowStateLoss records which base
 * dismissal to use, and HiddenStateCallback calls dismissInternal when the hide ends.
 */
package blueid.access.sdk.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.blueid.access.sdk.R;

public class LayoutDialogFragment extends AppCompatDialogFragment {
    public BottomSheetDialog bottomSheetDialog;
    public final Boolean fullHeight;
    public final Boolean cancelable;
    /**
     * Null when the no-argument constructor is used, in which case onViewCreated skips the
     * callback.
     */
    public ScreenContent viewCreatedListener;
    /**
     * Set just before an animated hide starts and read by dismissInternal after it ends.
     */
    public boolean allowStateLoss;

    public LayoutDialogFragment() {
        this.fullHeight = false;
        this.cancelable = false;
    }

    public LayoutDialogFragment(int layoutRes, ScreenContent viewCreated, Boolean cancelable) {
        super(layoutRes);
        this.fullHeight = false;
        this.viewCreatedListener = viewCreated;
        this.cancelable = cancelable;
    }

    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        this.bottomSheetDialog = new BottomSheetDialog(this.getContext(), R.style.TransparentBottomSheetDialogTheme);
        // The same flag controls both back-button cancel and tap-outside cancel.
        this.bottomSheetDialog.setCancelable(this.cancelable);
        this.bottomSheetDialog.setCanceledOnTouchOutside(this.cancelable);
        return this.bottomSheetDialog;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.fullHeight) {
            FrameLayout bottomSheet = (FrameLayout) this.bottomSheetDialog
                    .findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, which stretches the sheet container to
            // the full window height.
            bottomSheet.getLayoutParams().height = -1;
        }

        ScreenContent listener = this.viewCreatedListener;
        if (listener != null) {
            listener.viewCreated(view);
        }

    }

    @Override
    public final void dismiss() {
        Dialog dialog = this.getDialog();
        BottomSheetBehavior behavior;
        boolean allowStateLoss;
        if (dialog instanceof BottomSheetDialog bottomSheetDialog) {
            behavior = bottomSheetDialog.getBehavior();
            // Otherwise execution falls through to the plain dismissal, with no hide animation.
            if (behavior.isHideable() && bottomSheetDialog.getDismissWithAnimation()) {
                allowStateLoss = false;
                this.allowStateLoss = allowStateLoss;
                // The sheet is already hidden (state 5), so no callback would fire, and the dialog
                // is dismissed right away.
                if (behavior.getState() == 5) {
                    this.dismissInternal();
                } else {
                    HiddenStateCallback callback = new HiddenStateCallback(this);
                    // The callback is registered before setState so the hidden transition is
                    // observed.
                    behavior.addBottomSheetCallback(callback);
                    behavior.setState(5);
                }

                return;
            }
        }

        super.dismiss();
    }

    @Override
    public final void dismissAllowingStateLoss() {
        Dialog dialog = this.getDialog();
        boolean allowStateLoss;
        BottomSheetBehavior behavior;
        if (dialog instanceof BottomSheetDialog bottomSheetDialog) {
            behavior = bottomSheetDialog.getBehavior();
            if (behavior.isHideable() && bottomSheetDialog.getDismissWithAnimation()) {
                // Same flow as dismiss, but the final base call tolerates the fragment's state
                // having already been saved.
                allowStateLoss = true;
                this.allowStateLoss = allowStateLoss;
                if (behavior.getState() == 5) {
                    this.dismissInternal();
                } else {
                    HiddenStateCallback callback = new HiddenStateCallback(this);
                    behavior.addBottomSheetCallback(callback);
                    behavior.setState(5);
                }

                return;
            }
        }

        super.dismissAllowingStateLoss();
    }

    public final void dismissInternal() {
        // Calls the superclass versions directly, because this class's overrides would start
        // another hide animation.
        if (this.allowStateLoss) {
            super.dismissAllowingStateLoss();
        } else {
            super.dismiss();
        }
    }
}
