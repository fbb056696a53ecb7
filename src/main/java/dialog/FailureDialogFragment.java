package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;

import callback.SelectionCallback;
import app.R;

/**
 * Full-screen failure screen that plays its animation once. Its button reports to the callback and
 * never dismisses the dialog itself, unless the system recreated the dialog without that callback:
 * then the button closes it.
 */
public final class FailureDialogFragment extends DialogFragment {

    public static final Companion factory = new Companion();

    private SelectionCallback callback;
    private Button closeButton;

    public static final class Companion {
        private Companion() {
        }

        public final FailureDialogFragment create(SelectionCallback selectionCallback) {
            FailureDialogFragment fragment = new FailureDialogFragment(selectionCallback);
            return fragment;
        }
    }

    // The system recreates the fragment through this one after rotation or process restore.
    public FailureDialogFragment() {
    }

    public FailureDialogFragment(SelectionCallback selectionCallback) {
        this.callback = selectionCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle must run before super.onCreate so the full-screen style reaches the dialog
        // built later.
        setStyle(STYLE_NORMAL, R.style.full_screen_dialog);
        super.onCreate(savedInstanceState);
    }

    private static final void onCloseClicked(FailureDialogFragment dialogFragment, View it) {
        if (dialogFragment.callback != null) {
            dialogFragment.callback.onSelection();
        } else {
            dialogFragment.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_failure, container, false);
        this.closeButton = inflate.findViewById(R.id.action_button);
        Button button = this.closeButton;
        // Without action_button in the layout, the callback can never be reached from this screen.
        if (button != null) {
            button.setOnClickListener(view -> onCloseClicked(this, view));
        }
        // lottie_view has no null check, so the layout must contain it.
        LottieAnimationView lottieAnimationView = inflate.findViewById(R.id.lottie_view);
        lottieAnimationView.setAnimation("faliure_lottie.json");
        // A repeat count of 0 plays the animation exactly once, so it ends and the end listener
        // can act.
        lottieAnimationView.setRepeatCount(0);
        lottieAnimationView.setSpeed(1.0f);
        lottieAnimationView.playAnimation();
        lottieAnimationView.addAnimatorListener(new FailureAnimatorListener(lottieAnimationView));

        return inflate;
    }

    @Override
    public void onStart() {
        Window window;
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            // MATCH_PARENT both ways, matching the full-screen style.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
