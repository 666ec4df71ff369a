/*
 * Builds animations for a given view and returns them without starting any; the caller runs each
 * one. Most methods return property animators that change the view's real scale, translation or
 * alpha, so the end values stay after they finish. The two slide methods return TranslateAnimation
 * objects, which move only where the view is drawn, and pair that with a visibility change:
 * slideOutDown hides the view when its animation ends, and slideInUp shows it at once.
 */
package co.mellevel.lib.rate.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {

    /**
     * Scales both axes from 0 up to 1.1 and back to 1 over 500 ms, so the view grows from nothing,
     * overshoots by 10% and settles, each half taking about 250 ms.
     */
    public static AnimatorSet bounceIn(View view) {
        ObjectAnimator animatorX = ObjectAnimator
                .ofFloat(view, View.SCALE_X, 0, 1.1f, 1.0f)
                .setDuration(500);
        ObjectAnimator animatorY = ObjectAnimator
                .ofFloat(view, View.SCALE_Y, 0, 1.1f, 1.0f)
                .setDuration(500);
        AnimatorSet bouncerAnimator = new AnimatorSet();
        bouncerAnimator.playTogether(animatorX, animatorY);
        return bouncerAnimator;
    }

    public static AnimatorSet bounceInRotate(View view) {
        ObjectAnimator animatorX = ObjectAnimator
                .ofFloat(view, View.SCALE_X, 0, 1.1f, 1.0f)
                .setDuration(500);
        ObjectAnimator animatorY = ObjectAnimator
                .ofFloat(view, View.SCALE_Y, 0, 1.1f, 1.0f)
                .setDuration(500);
        ObjectAnimator animatorRotate = ObjectAnimator
                .ofFloat(view, "rotation", -45f, 0f)
                .setDuration(500);
        AnimatorSet bouncerAnimator = new AnimatorSet();
        bouncerAnimator.playTogether(animatorX, animatorY, animatorRotate);
        return bouncerAnimator;
    }

    public static AnimatorSet elasticIn(View view) {
        // Duration is 240 * 3 / 2 = 360 ms in integer arithmetic; the five keyframes split it into
        // four 90 ms steps, ending with a 40% overshoot that snaps back to 1.
        ObjectAnimator animatorX = ObjectAnimator
                .ofFloat(view, View.SCALE_X, 0, 0.5f, 0.8f, 1.4f, 1)
                .setDuration(240 * 3/2);
        ObjectAnimator animatorY = ObjectAnimator
                .ofFloat(view, View.SCALE_Y, 0, 0.5f, 0.8f, 1.4f, 1)
                .setDuration(240 * 3/2);
        AnimatorSet bouncerAnimator = new AnimatorSet();
        bouncerAnimator.playTogether(animatorX, animatorY);
        return bouncerAnimator;
    }

    /**
     * Plays three phases from one set by giving later phases start delays: fly-in runs 0–700 ms,
     * the pulse 700–1600 ms and fly-out 1600–2300 ms. Fly-in grows the view from scale 0 while its
     * translation moves from 0 to the negated offsets (offsetX 100 ends at translationX -100);
     * fly-out shrinks it back to 0 and returns translation to 0.
     */
    public static AnimatorSet flyInAndOut(View view, float offsetX, float offsetY) {
        ObjectAnimator flyInScaleXAnimator = ObjectAnimator
                .ofFloat(view, View.SCALE_X, 0f, 1f)
                .setDuration(700);

        ObjectAnimator flyInScaleYAnimator = ObjectAnimator
                .ofFloat(view, View.SCALE_Y, 0f, 1f)
                .setDuration(700);

        ObjectAnimator flyInTranslateXAnimator = ObjectAnimator
                .ofFloat(view, View.TRANSLATION_X, 0, -offsetX)
                .setDuration(700);

        ObjectAnimator flyInTranslateYAnimator = ObjectAnimator
                .ofFloat(view, View.TRANSLATION_Y, 0, -offsetY)
                .setDuration(700);

        // Nine keyframes over 900 ms give eight 112.5 ms steps: scale dips to 0.85, climbs back to
        // 1 at the midpoint, dips again and ends at 1, and alpha follows the same shape between
        // 0.75 and 1.
        ObjectAnimator pulseScaleXAnimator = ObjectAnimator
                .ofFloat(view, View.SCALE_X, 1f, 0.85f, 0.9f, 0.95f, 1f, 0.95f, 0.9f, 0.85f, 1f)
                .setDuration(900);

        ObjectAnimator pulseScaleYAnimator = ObjectAnimator
                .ofFloat(view, View.SCALE_Y, 1f, 0.85f, 0.9f, 0.95f, 1f, 0.95f, 0.9f, 0.85f, 1f)
                .setDuration(900);

        ObjectAnimator pulseAlphaAnimator = ObjectAnimator
                .ofFloat(view, View.ALPHA, 1f, 0.75f, 0.8f, 0.85f, 1f, 0.85f, 0.8f, 0.75f, 1f)
                .setDuration(900);

        // This delay equals the 700 ms fly-in duration, and the fly-out delay of 1600 equals 700 +
        // 900, so each phase starts as the one before it ends.
        pulseScaleXAnimator.setStartDelay(700);
        pulseScaleYAnimator.setStartDelay(700);
        pulseAlphaAnimator.setStartDelay(700);

        ObjectAnimator flyOutScaleXAnimator = ObjectAnimator
                .ofFloat(view, View.SCALE_X, 1f, 0f)
                .setDuration(700);
        ObjectAnimator flyOutScaleYAnimator = ObjectAnimator
                .ofFloat(view, View.SCALE_Y, 1f, 0f)
                .setDuration(700);

        ObjectAnimator flyOutTranslateXAnimator = ObjectAnimator
                .ofFloat(view, View.TRANSLATION_X, -offsetX, 0)
                .setDuration(700);
        ObjectAnimator flyOutTranslateYAnimator = ObjectAnimator
                .ofFloat(view, View.TRANSLATION_Y, -offsetY, 0)
                .setDuration(700);

        flyOutScaleXAnimator.setStartDelay(1600);
        flyOutScaleYAnimator.setStartDelay(1600);
        flyOutTranslateXAnimator.setStartDelay(1600);
        flyOutTranslateYAnimator.setStartDelay(1600);

        AnimatorSet pathAnimator = new AnimatorSet();
        // playTogether starts all eleven animators at once, so order comes only from the start
        // delays; several drive the same property, so changing a duration without its matching
        // delay makes phases overlap on it.
        pathAnimator.playTogether(
                flyInScaleXAnimator, flyInScaleYAnimator, flyInTranslateXAnimator, flyInTranslateYAnimator,
                pulseScaleXAnimator, pulseScaleYAnimator, pulseAlphaAnimator,
                flyOutScaleXAnimator, flyOutScaleYAnimator, flyOutTranslateXAnimator, flyOutTranslateYAnimator);
        return pathAnimator;
    }

    /**
     * Moves the view down by its own height (1.0 relative to self) over 600 ms. Because only the
     * drawing moves, the listener sets GONE at the end so the view does not show again at its old
     * spot.
     */
    public static Animation slideOutDown(final View view) {
        final Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        anim.setDuration(600);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * Starts the view one full height above its place (-1.0 relative to self) and eases it down
     * over 600 ms. The view becomes VISIBLE when this method is called, not when the animation
     * starts.
     */
    public static Animation slideInUp(final View view) {
        final Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(600);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        view.setVisibility(View.VISIBLE);
        return anim;
    }

    /**
     * Only an end value is given, so the animator starts from the view's translationY at the
     * moment it runs; passing 0 returns a moved view to its layout position.
     */
    public static Animator translateYAnimator(View view, float translateY) {
        ObjectAnimator translateAnimator = ObjectAnimator
                .ofFloat(view, View.TRANSLATION_Y, translateY);
        translateAnimator.setDuration(500);
        return translateAnimator;
    }

    /**
     * The fade methods give both endpoints, so alpha jumps to the start value first; fadeInFast
     * differs from fadeIn only in its 300 ms duration.
     */
    public static Animator fadeOut(View view) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view,
                View.ALPHA, 1f, 0f);
        alphaAnim.setDuration(500);
        return alphaAnim;
    }

    public static Animator fadeIn(View view) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view,
                View.ALPHA, 0f, 1f);
        alphaAnim.setDuration(500);
        return alphaAnim;
    }

    public static Animator fadeInFast(View view) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view,
                View.ALPHA, 0f, 1f);
        alphaAnim.setDuration(300);
        return alphaAnim;
    }
}
