/*
 * FrameLayout that pulses for attention: a self-reposting runnable plays a shrink keyframe
 * animation every shakeInterval milliseconds, and touches play the shrink on press and a
 * bounce-back pulse on release. Each animator cancels the other before starting, so only one
 * drives the scale at a time. Scheduling starts with setAutoShakeTime or an ON_START event, stops
 * on ON_STOP and on every touch event, and resumes when the touch ends; the lifecycle callbacks
 * run only once the layout is added as an observer to a Lifecycle.
 */
package com.velvovia.vpn.view;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import co.mellevel.lib.cache.UserSession;
import com.velvovia.vpn.app.AppContext;

public class ShakeLayout extends FrameLayout implements LifecycleObserver {

    private boolean shakeEnabled;
    /**
     * Milliseconds between automatic shakes; 0, the default, keeps the runnable from ever being
     * posted.
     */
    private int shakeInterval = 0;

    private int touchSlop;
    private float downX;
    private float downY;

    private ObjectAnimator shrinkAnimator;
    private ObjectAnimator pulseAnimator;

    /**
     * Reposts itself after each shake, so once started it repeats at the plain interval until
     * removed, even when the first delay was doubled.
     */
    private Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            playShrink();
            postDelayed(this, shakeInterval);
        }
    };

    public ShakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        scheduleShake();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        removeCallbacks(shakeRunnable);
    }

    /**
     * Takes seconds, e.g. 5 gives 5000 ms, and restarts the schedule at once.
     */
    public void setAutoShakeTime(int time) {
        shakeInterval = time * 1000;
        scheduleShake();
    }

    /**
     * Disabling only blocks new animations; the play methods still cancel the other animator and
     * the timer keeps running.
     */
    public void setShakeEnabled(boolean shakeEnabled) {
        this.shakeEnabled = shakeEnabled;
    }

    private void scheduleShake() {
        // Removing first keeps at most one pending runnable, so repeated calls never stack
        // parallel repeat chains.
        removeCallbacks(shakeRunnable);
        if (shakeInterval > 0) {
            boolean appEnabled = ((AppContext) getContext().getApplicationContext()).isAppEnabled();
            // The first delay is one interval when isAppEnabled() is false or the user is VIP,
            // otherwise two, e.g. 10000 ms for a 5-second interval.
            if (!appEnabled || UserSession.isVip()) {
                postDelayed(shakeRunnable, shakeInterval);
            } else {
                postDelayed(shakeRunnable, 2 * shakeInterval);
            }
        }
    }

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        shakeEnabled = true;
    }

    private void playShrink() {
        // Created lazily on the first shake or press.
        if (shrinkAnimator == null) {
            shrinkAnimator = createShrinkAnimator();
        }
        // Cancelling a running pulse first keeps the two animators from fighting over the scale
        // properties.
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            pulseAnimator.cancel();
        }
        // The check comes after the cancel, so a disabled layout still stops a running pulse.
        if (!shakeEnabled) return;
        shrinkAnimator.start();
    }

    private void playPulse() {
        if (pulseAnimator == null) {
            pulseAnimator = createPulseAnimator();
        }
        if (shrinkAnimator != null && shrinkAnimator.isRunning()) {
            shrinkAnimator.cancel();
        }
        if (!shakeEnabled) return;
        pulseAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Any touch event cancels the pending auto shake so it never fires mid-gesture; cancel and
        // up schedule it again.
        removeCallbacks(shakeRunnable);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                playShrink();
                break;
            case MotionEvent.ACTION_CANCEL:
                scheduleShake();
                break;
            case MotionEvent.ACTION_UP:
                scheduleShake();
                playPulse();
                // If the finger moved beyond the scaled touch slop, the event is consumed without
                // reaching super, so no click is dispatched for a drag.
                if (Math.abs(ev.getRawX() - downX) > touchSlop || Math.abs(ev.getRawY() - downY) > touchSlop) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The pulse starts at 0.95, overshoots twice to 1.03 and settles at 1.0, restoring normal size
     * over 800 ms.
     */
    private ObjectAnimator createPulseAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                        Keyframe.ofFloat(0, 0.95f),
                        Keyframe.ofFloat(0.1f, 0.98f),
                        Keyframe.ofFloat(0.2f, 0.98f),
                        Keyframe.ofFloat(0.3f, 0.98f),
                        Keyframe.ofFloat(0.4f, 1.03f),
                        Keyframe.ofFloat(0.5f, 1.03f),
                        Keyframe.ofFloat(0.6f, 0.98f),
                        Keyframe.ofFloat(0.7f, 0.98f),
                        Keyframe.ofFloat(0.8f, 1.03f),
                        Keyframe.ofFloat(0.9f, 1.03f),
                        Keyframe.ofFloat(1, 1f)),
                PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                        Keyframe.ofFloat(0, 0.95f),
                        Keyframe.ofFloat(0.1f, 0.98f),
                        Keyframe.ofFloat(0.2f, 0.98f),
                        Keyframe.ofFloat(0.3f, 0.98f),
                        Keyframe.ofFloat(0.4f, 1.03f),
                        Keyframe.ofFloat(0.5f, 1.03f),
                        Keyframe.ofFloat(0.6f, 0.98f),
                        Keyframe.ofFloat(0.7f, 0.98f),
                        Keyframe.ofFloat(0.8f, 1.03f),
                        Keyframe.ofFloat(0.9f, 1.03f),
                        Keyframe.ofFloat(1, 1f)));
        animator.setDuration(800);
        return animator;
    }

    /**
     * The shrink swings between 0.93 and 0.97 over 800 ms and ends at 0.93, leaving the view
     * scaled down until the pulse plays.
     */
    private ObjectAnimator createShrinkAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                        Keyframe.ofFloat(0, 0.93f),
                        Keyframe.ofFloat(0.1f, 0.97f),
                        Keyframe.ofFloat(0.2f, 0.97f),
                        Keyframe.ofFloat(0.3f, 0.97f),
                        Keyframe.ofFloat(0.4f, 0.93f),
                        Keyframe.ofFloat(0.5f, 0.93f),
                        Keyframe.ofFloat(0.6f, 0.93f),
                        Keyframe.ofFloat(0.7f, 0.97f),
                        Keyframe.ofFloat(0.8f, 0.97f),
                        Keyframe.ofFloat(0.9f, 0.93f),
                        Keyframe.ofFloat(1, 0.93f)),
                PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                        Keyframe.ofFloat(0, 0.93f),
                        Keyframe.ofFloat(0.1f, 0.97f),
                        Keyframe.ofFloat(0.2f, 0.97f),
                        Keyframe.ofFloat(0.3f, 0.97f),
                        Keyframe.ofFloat(0.4f, 0.93f),
                        Keyframe.ofFloat(0.5f, 0.93f),
                        Keyframe.ofFloat(0.6f, 0.93f),
                        Keyframe.ofFloat(0.7f, 0.97f),
                        Keyframe.ofFloat(0.8f, 0.97f),
                        Keyframe.ofFloat(0.9f, 0.93f),
                        Keyframe.ofFloat(1, 0.93f)));
        animator.setDuration(800);
        return animator;
    }
}
