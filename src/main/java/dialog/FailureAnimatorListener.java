/*
 * An animator listener that reacts only to the end of an animation, moving a Lottie view to a set
 * point in its timeline; the other three callbacks do nothing.
 */
package dialog;

import android.animation.Animator;

import com.airbnb.lottie.LottieAnimationView;

public final class FailureAnimatorListener implements Animator.AnimatorListener {
    final LottieAnimationView animationView;

    FailureAnimatorListener(LottieAnimationView animationView) {
        this.animationView = animationView;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    // Leaves the animation resting on a fixed frame once it has played.
    @Override
    public void onAnimationEnd(Animator animation) {
        LottieAnimationView lottieAnimationView = this.animationView;
        if (lottieAnimationView != null) {
            // Lottie progress runs from 0 to 1, so 0.7 is seventy percent of the way through.
            lottieAnimationView.setProgress(0.7f);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
