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

/**
 * Dialog whose button only reports to the callback. It never dismisses itself, so closing it is up
 * to whoever owns the callback; once the system has recreated it without that callback, the button
 * closes it.
 */
public final class CallbackDialogFragment extends DialogFragment {

    public static final Companion factory = new Companion();

    private SelectionCallback selectionCallback;
    private Button confirmButton;

    public static final class Companion {
        private Companion() {
        }

        public final CallbackDialogFragment create(SelectionCallback iSelectionCallBack) {
            CallbackDialogFragment fragment = new CallbackDialogFragment(iSelectionCallBack);
            return fragment;
        }
    }

    // The system recreates the fragment through this one after rotation or process restore.
    public CallbackDialogFragment() {
    }

    public CallbackDialogFragment(SelectionCallback iSelectionCallBack) {
        this.selectionCallback = iSelectionCallBack;
    }

    private final void bindViews(View view) {
        this.confirmButton = view.findViewById(R.id.action_button);
    }

    private final void bindClickListener() {
        Button button = this.confirmButton;
        // Without action_button in the layout, the callback can never be reached from this dialog.
        if (button != null) {
            button.setOnClickListener(view -> onConfirmClicked(this, view));
        }
    }

    private static final void onConfirmClicked(CallbackDialogFragment dialogFragment, View it) {
        if (dialogFragment.selectionCallback != null) {
            dialogFragment.selectionCallback.onSelection();
        } else {
            dialogFragment.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_callback, container, false);
        bindViews(inflate);
        bindClickListener();
        return inflate;
    }

    @Override
    public void onStart() {
        Window window;
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            // MATCH_PARENT width, WRAP_CONTENT height. It runs after super.onStart(), once the
            // window exists.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
