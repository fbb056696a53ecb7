/*
 * Shows a titled message with an OK button that dismisses the dialog and then notifies the
 * callback. The constructor stores title, message and closable in the arguments bundle, and
 * onCreate reads them back into fields. onCreateView binds the views and fills them. Only the
 * callback is held in a field from construction. The closable flag decides whether back presses
 * and outside taps close the dialog.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import callback.SelectionCallback;
import app.R;

public final class MessageDialogFragment extends DialogFragment {

    public static final Companion factory = new Companion();

    /**
     * Set only by the four-argument constructor, so it stays null on a fragment the system
     * rebuilt.
     */
    private SelectionCallback selectionCallback;
    private String title;
    private String message;
    private boolean closable;
    private TextView titleView;
    private TextView messageView;
    private Button okButton;

    public static final class Companion {
        private Companion() {
        }

        public final MessageDialogFragment create(SelectionCallback iSelectionCallBack, String title, String message, boolean closable) {
            MessageDialogFragment fragment = new MessageDialogFragment(iSelectionCallBack, title, message, closable);
            return fragment;
        }
    }

    // The system recreates the fragment through this one after rotation or process restore; title,
    // message and closable come back with the arguments, the callback does not.
    public MessageDialogFragment() {
    }

    /**
     * The values go into the arguments rather than straight into fields, so they survive
     * recreation; onCreate is their only reader.
     */
    public MessageDialogFragment(SelectionCallback iSelectionCallBack, String title, String message, boolean closable) {
        this.selectionCallback = iSelectionCallBack;
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putBoolean("closable", closable);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, Bundle.EMPTY yields a null title and message and false for closable.
        // The dialog then cannot be cancelled.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        this.title = arguments.getString("title");
        this.message = arguments.getString("message");
        this.closable = arguments.getBoolean("closable");
        // A message that is not closable leaves only OK to close it: back and outside taps do not.
        setCancelable(this.closable);
    }

    private final void bindViews(View view) {
        this.titleView = view.findViewById(R.id.title_text);
        this.messageView = view.findViewById(R.id.message_text);
        this.okButton = view.findViewById(R.id.ok_button);
    }

    /**
     * Runs after bindViews. Any view the layout lacks is skipped, and a null title or message
     * shows as empty text.
     */
    private final void bindContent() {
        Button button = this.okButton;
        if (button != null) {
            button.setOnClickListener(view -> onOkClicked(this, view));
        }
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(this.title);
        }
        TextView textView2 = this.messageView;
        if (textView2 != null) {
            textView2.setText(this.message);
        }
    }

    private static final void onOkClicked(MessageDialogFragment dialogFragment, View it) {
        // Dismiss comes first, so the callback runs once the dismissal is already under way.
        dialogFragment.dismiss();
        // A fragment that the system recreated has no callback left to notify.
        if (dialogFragment.selectionCallback != null) {
            dialogFragment.selectionCallback.onSelection();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_message, container, false);
        bindViews(inflate);
        bindContent();
        return inflate;
    }

    /**
     * Width fills the screen and height wraps the content, once the shown dialog has a window.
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
