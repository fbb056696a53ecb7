/*
 * Shows a full-screen loading dialog with a caption and a Lottie animation from the app's assets.
 * The caption goes into the arguments at construction and is read back in onCreate, after the
 * full-screen style is set. onCreateView writes the caption to its text view and starts the
 * animation. onStart stretches the window over the whole screen.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;

import app.R;

public final class TextLoadingDialogFragment extends DialogFragment {

    public static final Companion factory = new Companion();

    private String text;

    public static final class Companion {
        private Companion() {
        }

        public final TextLoadingDialogFragment create(String withText) {
            TextLoadingDialogFragment fragment = new TextLoadingDialogFragment(withText);
            return fragment;
        }
    }

    // The system recreates the fragment through this one after rotation or process restore; the
    // caption comes back with the arguments.
    public TextLoadingDialogFragment() {
    }

    public TextLoadingDialogFragment(String withText) {
        Bundle arguments = new Bundle();
        arguments.putString("text", withText);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle takes effect only before the dialog is built, so it stays ahead of
        // super.onCreate().
        setStyle(STYLE_NORMAL, R.style.full_screen_dialog);
        super.onCreate(savedInstanceState);
        // Without arguments the caption is null, which shows as empty text.
        this.text = getArguments() != null ? getArguments().getString("text") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold loading_text and lottie_view; if either is missing, using it below
        // throws a NullPointerException.
        View inflate = inflater.inflate(R.layout.dialog_text_loading, container, false);
        ((TextView) inflate.findViewById(R.id.loading_text)).setText(this.text);
        LottieAnimationView lottieAnimationView = inflate.findViewById(R.id.lottie_view);
        lottieAnimationView.setAnimation("load_lottie.json");
        // The animation repeats 100 times after its first play, 101 runs in all.
        lottieAnimationView.setRepeatCount(100);
        lottieAnimationView.setSpeed(1.0f);
        lottieAnimationView.playAnimation();

        return inflate;
    }

    @Override
    public void onStart() {
        Window window;
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            // Both dimensions match the parent, so the dialog covers the whole screen rather than
            // wrapping its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
