/*
 * Shows a fixed dialog whose OK button dismisses it. It sits centred on screen at full width, with
 * a transparent window background. The factory builds it with no arguments. onCreateView wires the
 * button, and onStart reworks the window after the dialog is shown, in three separately guarded
 * steps.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import app.R;

public final class CenteredDialogFragment extends DialogFragment {

    public static final Companion factory = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final CenteredDialogFragment create() {
            CenteredDialogFragment fragment = new CenteredDialogFragment();
            return fragment;
        }
    }

    private static final void onCloseClicked(CenteredDialogFragment dialogFragment, View it) {
        dialogFragment.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_centered, container, false);
        // The result of findViewById is used at once. The layout must therefore contain ok_button,
        // or creating the view throws a NullPointerException.
        inflate.findViewById(R.id.ok_button).setOnClickListener(view -> onCloseClicked(this, view));
        return inflate;
    }

    @Override
    public void onStart() {
        Window window;
        Window window2;
        Window window3;
        // Each step below fetches getDialog() afresh and skips itself when the dialog or its
        // window is null, so a missing window costs only that step.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && (window3 = dialog.getWindow()) != null) {
            // A transparent window background, so the layout's own background shows instead
            // of the default window frame.
            window3.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Dialog dialog2 = getDialog();
        if (dialog2 != null && (window2 = dialog2.getWindow()) != null) {
            // The gravity is applied before the layout width is set.
            window2.setGravity(Gravity.CENTER);
        }
        Dialog dialog3 = getDialog();
        if (dialog3 != null && (window = dialog3.getWindow()) != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
