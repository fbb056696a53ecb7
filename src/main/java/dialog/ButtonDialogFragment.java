/*
 * Shows a dialog whose only button dismisses it, at the full width of the screen. The shared
 * factory builds instances. onCreateView inflates the layout, finds the button and wires its
 * click. onStart, which runs once the dialog exists, widens the window.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import callback.SelectionCallback;
import app.R;

public final class ButtonDialogFragment extends DialogFragment {
    public static final Companion factory = new Companion();
    private Button closeButton;

    public static final class Companion {
        private Companion() {
        }

        public final ButtonDialogFragment create(SelectionCallback iSelectionCallBack) {
            ButtonDialogFragment fragment = new ButtonDialogFragment();
            return fragment;
        }
    }

    /**
     * Keeps the button for bindClickListener to wire. findViewById gives null when the layout
     * lacks that id, and the listener step then skips the wiring.
     */
    private final void bindViews(View view) {
        this.closeButton = view.findViewById(R.id.primary_button);
    }

    private final void bindClickListener() {
        Button button = this.closeButton;
        if (button != null) {
            button.setOnClickListener(view -> onCloseClicked(this, view));
        }
    }

    /**
     * Static, so the lambda passes the fragment in explicitly. Dismissing closes the dialog and
     * removes its fragment.
     */
    private static final void onCloseClicked(ButtonDialogFragment dialogFragment, View it) {
        dialogFragment.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_button, container, false);
        bindViews(inflate);
        bindClickListener();
        return inflate;
    }

    /**
     * The layout is set after super.onStart() has shown the dialog. getDialog() or its window can
     * be null, and the guard then skips the resize.
     */
    @Override
    public void onStart() {
        Window window;
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
