/*
 * Shows a dialog where the user enters a redeem code, runs RedeemVipTask on a background
 * dispatcher, and updates or closes the dialog from the task's callbacks. The agent observes the
 * activity lifecycle: resume and pause toggle a flag that decides whether the VIP welcome screen
 * may be opened, and destroy unregisters the agent and dismisses the dialog. showDialog builds the
 * dialog lazily and reuses it until it is cancelled, and onCancel then clears the field so the
 * next call rebuilds it. While a request runs, the form slides and fades out and a progress bar
 * fades in. An error brings the form back with the message, while success, authorization failure
 * or finish cancel the dialog.
 */
package com.velvovia.vpn.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.net.RedeemVipTask;
import co.mellevel.lib.stat.executor.BackgroundTaskDispatcher;

import com.crashlytics.android.Crashlytics;
import com.velvovia.vpn.app.VipWelcomeActivity;

import free.vpn.proxy.master.vpn.R;

public class RedeemAgent implements LifecycleObserver, DialogInterface.OnCancelListener, View.OnClickListener, RedeemVipTask.RedeemCallback {

    private FragmentActivity activity;
    /**
     * True only between ON_RESUME and ON_PAUSE; showVipWelcome reads it so the welcome activity is
     * started only while the host activity is in the foreground.
     */
    private boolean resumed;

    private TextInputEditText editText;
    private TextView redeemButton;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextInputLayout inputLayout;

    /**
     * Built on the first showDialog call and set back to null by onCancel, or by a failed cancel
     * in dismissDialog, so the next showDialog inflates fresh views.
     */
    private AlertDialog dialog;

    public RedeemAgent(FragmentActivity activity) {
        this.activity = activity;
        // Lifecycle events are delivered from construction onward, until onDestroy removes the
        // observer.
        activity.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        this.resumed = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        this.resumed = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Unregisters first so no further events reach the agent, then dismisses any dialog still
        // attached to the destroyed activity.
        activity.getLifecycle().removeObserver(this);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showDialog() {
        try {
            // The view fields are looked up only while building a new dialog, so they stay null
            // until showDialog has run once.
            if (dialog == null) {
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_redeem, null);
                editText = (TextInputEditText) view.findViewById(R.id.redeemEditText);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typing after an error clears the error state and restores black text,
                        // undoing the red that showError applied.
                        if (inputLayout.isErrorEnabled()) {
                            inputLayout.setErrorEnabled(false);
                            editText.setTextColor(activity.getResources().getColor(android.R.color.black));
                        }

                        // The button is clickable, with the dark background, only while the field
                        // holds text; clearing the field grays it out and disables it again.
                        if (!TextUtils.isEmpty(s)) {
                            redeemButton.setClickable(true);
                            redeemButton.setBackgroundResource(R.drawable.bg_redeem_dark);
                        } else {
                            redeemButton.setClickable(false);
                            redeemButton.setBackgroundResource(R.drawable.bg_redeem_gray);
                        }
                    }
                });
                // The watcher above reads inputLayout and redeemButton, but it fires only on later
                // text changes, by which time these assignments have run.
                inputLayout = (TextInputLayout) view.findViewById(R.id.redeemInputLayout);
                redeemButton = (TextView) view.findViewById(R.id.redeemBtn);
                redeemButton.setOnClickListener(this);
                progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
                titleView = (TextView) view.findViewById(R.id.redeemTitle);
                // Starts disabled, so the watcher must see typed text before a code can be
                // submitted.
                redeemButton.setClickable(false);

                dialog = new AlertDialog.Builder(activity).setView(view).create();
                // Outside touches do not close the dialog, but the back key still cancels it and
                // reaches onCancel.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(this);
                // If a request is still running when the dialog is rebuilt, for example after it
                // was cancelled mid-request, the form starts hidden behind the progress bar and
                // the keyboard is not raised; the views are not laid out yet, so animateViewsOut
                // hides them at once.
                if (RedeemVipTask.isRunning()) {
                    animateViewsOut();
                } else {
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The keyboard request is deferred 100 ms past onShow rather than made
                            // inside the callback.
                            editText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            }, 100);
                            // The listener is removed after the first show, so showing the same
                            // dialog again does not raise the keyboard again.
                            RedeemAgent.this.dialog.setOnShowListener(null);
                        }
                    });
                }
            }

            // A reused dialog that is already visible is not shown a second time.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Throwable e) {
            // Any failure while building or showing is logged and swallowed, and the caller gets
            // no signal.
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // The task starts 170 ms later, matching the fade-out duration. The code is read and
        // trimmed when the delayed runnable runs, not at click time.
        animateViewsOut();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                BackgroundTaskDispatcher.getInstance().execute(new RedeemVipTask(activity, editText.getText().toString().trim(), RedeemAgent.this));
            }
        }, 170);
    }

    /**
     * Does nothing when there is no message or the dialog is gone or hidden; the UI work is posted
     * with runOnUiThread, so a callback on any thread can reach it.
     */
    private void showError(final String redeemCode, final String errorMsg) {
        if (TextUtils.isEmpty(errorMsg) || dialog == null || !dialog.isShowing()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refills the code only when the field is empty, as happens after a rebuild during
                // the request, and puts the cursor at its end.
                if (TextUtils.isEmpty(editText.getText()) && !TextUtils.isEmpty(redeemCode)) {
                    editText.setText(redeemCode);
                    editText.setSelection(redeemCode.length());
                }

                // Reverses animateViewsOut: the views become visible and fade to full alpha over
                // 170 ms. setListener(null) drops the end listener that animateViewsOut left on
                // each animator, which would otherwise set the view INVISIBLE again when this fade
                // ends.
                titleView.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.VISIBLE);
                redeemButton.setVisibility(View.VISIBLE);

                titleView.animate().setDuration(170).alpha(1).setListener(null).start();
                inputLayout.animate().setDuration(170).alpha(1).setListener(null).start();
                redeemButton.animate().setDuration(170).alpha(1).setListener(null).start();
                progressBar.animate().setDuration(170).alpha(0).start();

                // The red text and error message stay until the next edit, when the text watcher
                // clears them.
                editText.setTextColor(activity.getResources().getColor(R.color.red_error));
                inputLayout.setErrorEnabled(true);
                inputLayout.setError(errorMsg);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    private void animateViewsOut() {
        // A width of 0 means the views have not been laid out, so they are hidden instantly.
        // Otherwise each view slides left by its own width while fading, and its end listener
        // hides it and resets the translation so a later fade-in appears in place.
        if (titleView.getWidth() == 0) {
            titleView.setVisibility(View.INVISIBLE);
            titleView.setAlpha(0f);
            inputLayout.setVisibility(View.INVISIBLE);
            inputLayout.setAlpha(0f);
            redeemButton.setVisibility(View.INVISIBLE);
            redeemButton.setAlpha(0f);
        } else {
            titleView.animate().setDuration(170).translationX(-titleView.getWidth()).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    titleView.setVisibility(View.INVISIBLE);
                    titleView.setTranslationX(0);
                }
            }).start();
            inputLayout.animate().setDuration(170).translationX(-inputLayout.getWidth()).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    inputLayout.setVisibility(View.INVISIBLE);
                    inputLayout.setTranslationX(0);
                }
            }).start();
            redeemButton.animate().setDuration(170).translationX(-redeemButton.getWidth()).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    redeemButton.setVisibility(View.INVISIBLE);
                    redeemButton.setTranslationX(0);
                }
            }).start();
        }

        // The progress bar fades in on both branches.
        progressBar.animate().setDuration(170).alpha(1).start();
    }

    /**
     * Uses cancel rather than dismiss so onCancel runs and clears the dialog field; if cancelling
     * throws, the field is cleared here instead.
     */
    private void dismissDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    dialog = null;
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * dismissDialog posts its own runnable, so the dialog closes after this one returns. When the
     * activity is not resumed, success only closes the dialog.
     */
    private void showVipWelcome(final int hours) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (resumed) {
                    Intent intent = new Intent(activity, VipWelcomeActivity.class);
                    intent.putExtra("free_vip", true);
                    intent.putExtra("vip_hours", hours);
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Drops the reference so the next showDialog builds a new dialog.
        this.dialog = null;
    }

    @Override
    public void onSuccess(long vipLeft) {
        // Converts milliseconds to whole hours, truncating: 5,400,000 ms is 1.5 hours and becomes
        // 1, and anything under one hour becomes 0.
        int hours = (int) (vipLeft / 1000 / 60 / 60);
        showVipWelcome(hours);
    }

    @Override
    public void onAuthorizeFailed() {
        dismissDialog();
    }

    @Override
    public void onError(String redeemCode, String errorMsg) {
        showError(redeemCode, errorMsg);
    }

    @Override
    public void onFinished() {
        dismissDialog();
    }
}
