/*
 * Builds a looping animator that carries a view around a circle and back to its starting point.
 * createOrbitAnimator makes each cycle last 1.5 s after a 0.5 s start delay and repeats it
 * forever. On each frame the update listener maps the animated fraction to a point along a
 * circular path and offsets the view from its first recorded position. On end or cancel the view
 * is put back at that position.
 */
package com.velvovia.vpn.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;

/**
 * Animation Tools for VPN
 */

public class AnimationHelper {

    public static ValueAnimator createOrbitAnimator(View view, int radius,
                                                    boolean startNow) {
        // The animator repeats forever, so it stops only when the caller cancels or ends it.
        ValueAnimator animator = new OrbitAnimator(view, radius);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setStartDelay(500);
        animator.setDuration(1500);
        if (startNow) {
            animator.start();
        }

        return animator;
    }

    private static class OrbitAnimator extends ValueAnimator {

        private View target;

        private Path path;
        private float[] position = new float[2];

        /**
         * 0xffff marks a coordinate not yet captured; it is read from the view on the first frame
         * it is shown and measured.
         */
        private int startX = 0xffff;
        private int startY = 0xffff;

        private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Skipping frames before layout keeps the start position from being read while the
                // view is unplaced.
                if (!target.isShown() || target.getWidth() == 0 || target.getHeight() == 0) {
                    return;
                }

                if (startX == 0xffff) {
                    startX = (int) target.getX();
                }
                if (startY == 0xffff) {
                    startY = (int) target.getY();
                }

                float ratio = animation.getAnimatedFraction();
                // forceClosed is true, so the 1-degree gap left by the 359-degree arc is closed
                // and counted in the length.
                PathMeasure pathMeasure = new PathMeasure(path, true);

                pathMeasure.getPosTan(pathMeasure.getLength() * ratio,
                        position, null);

                // position is relative to the path origin, which is the view's own starting point.
                target.setX(startX + position[0]);
                target.setY(startY + position[1]);
            }
        };

        private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Puts the view back at its captured start so it does not stay mid-orbit.
                if (startX != 0xffff) {
                    target.setX(startX);
                }
                if (startY != 0xffff) {
                    target.setY(startY);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (startX != 0xffff) {
                    target.setX(startX);
                }
                if (startY != 0xffff) {
                    target.setY(startY);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };

        private OrbitAnimator(View view, int radius) {
            this.target = view;
            this.path = new Path();

            // The oval spans x -r..r and y -2r..0, a circle of radius r centred at (0, -r); at 90
            // degrees the arc starts at (0, 0), so the view orbits above its resting place without
            // jumping.
            path.arcTo(new RectF(-radius, -2 * radius, radius, 0), 90, 359);
            // Only the 0..1 fraction is used; the listener reads getAnimatedFraction rather than
            // the value.
            this.setFloatValues(0, 1);

            addListener(animatorListener);
            addUpdateListener(updateListener);
        }

    }

}
