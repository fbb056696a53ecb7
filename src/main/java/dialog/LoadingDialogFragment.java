/*
 * Shows a loading dialog pinned to the top of the screen at full width, playing a Lottie animation
 * loaded from the app's assets. The factory takes no input. onCreateView starts the animation as
 * soon as the view exists. onStart positions and sizes the window once the dialog is shown.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;

import app.R;

public final class LoadingDialogFragment extends DialogFragment {

    public static final Companion factory = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final LoadingDialogFragment create() {
            LoadingDialogFragment fragment = new LoadingDialogFragment();
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_loading, container, false);
        // The layout must contain lottie_view, or the calls below throw a NullPointerException.
        LottieAnimationView lottieAnimationView = inflate.findViewById(R.id.lottie_view);
        lottieAnimationView.setAnimation("load_lottie.json");
        // A repeat count of 100 replays the animation 100 times after the first run, so it stops
        // after 101 plays unless the dialog closes first.
        lottieAnimationView.setRepeatCount(100);
        lottieAnimationView.setSpeed(1.0f);
        lottieAnimationView.playAnimation();

        return inflate;
    }

    @Override
    public void onStart() {
        Window window;
        Window window2;
        super.onStart();
        Dialog dialog = getDialog();
        // This runs after super.onStart(), which shows the dialog, so
        // it applies to the live window. getDialog() or its window may be null, hence the checks.
        if (dialog != null && (window = dialog.getWindow()) != null) {
            window.setGravity(Gravity.TOP);
        }
        Dialog dialog2 = getDialog();
        if (dialog2 != null && (window2 = dialog2.getWindow()) != null) {
            // Full width, content height.
            window2.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
