/*
 * Shows a five-star rating prompt as a dialog and sends the user either to ACDataActivity or to a
 * feedback step, depending on how many stars they pick. Callers set the listener, scene and config
 * before showing it. applyConfig overrides only valid values, onCreateView fills the rest from
 * string resources and picks a layout from the template number, and onViewCreated binds the views
 * that template has. onResume plays a staggered star intro once, then loops a dot hint toward the
 * fifth star until a click or pause. A star click updates the images, notifies the listener and,
 * after a delay, opens the activity, shows the feedback page or dismisses, all through one shared
 * Handler.
 */
package co.mellevel.lib.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.config.RateConfig;
import co.mellevel.lib.rate.animation.PrefHelper;
import co.mellevel.lib.rate.animation.RateTracker;
import co.mellevel.lib.rate.animation.ViewAnimations;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings live in fields until the view exists, so values set before showing take effect when
 * onCreateView and onViewCreated read them.
 */
public class RateDialog extends DialogFragment {

    private TextView descText;
    private TextView rateButton;
    private ImageView closeButton;
    private TextView feedbackButton;
    private ImageView closeFeedbackButton;
    private RelativeLayout rateArea;
    private RelativeLayout feedbackArea;
    private LinearLayout feedbackContainer;
    private RelativeLayout titleBar;
    private ImageView dotView;
    private LottieAnimationView lottieView;
    private TextView feedbackTitleText;
    private LinearLayout starsContainer;
    @LayoutRes
    private int layoutRes = RateResources.LayoutIds.fragment_rate_template2;
    private String title;
    private String desc;
    private String sureText;
    private String cancelText;
    private String feedbackTitle;
    private String feedbackDesc;
    private String feedbackButtonText;

    @DrawableRes
    private int normalStarRes = RateResources.DrawableIds.ic_star_normal_tmpl1;
    @DrawableRes
    private int checkedStarRes = RateResources.DrawableIds.ic_star_checked_tmpl2;

    /**
     * Filled in onViewCreated in order star1 to star5, so index 4 is the fifth star; any runnable
     * that reads it needs the view to have been created first.
     */
    private ImageView[] starViews;

    private RateListener listener;

    /**
     * Every delayed step is posted here. onPause removes only dotHintRunnable, so other pending
     * runnables still run after a pause.
     */
    private Handler handler = new Handler();

    /**
     * Counts finished intro bounce animations. It is never reset, so the post-intro step fires
     * only once, when the fifth animation ends.
     */
    private int starAnimEndCount = 0;
    /**
     * Makes the staggered intro run on the first onResume only; later resumes just reset the stars
     * and restart the dot hint.
     */
    private boolean introStarted = false;
    private Animator currentAnimator;

    /**
     * Passed with every tracked event; subScene is sent only inside the parameter map as
     * "sub_scene".
     */
    private String scene = "default";
    private String subScene = "Default";

    // config properties
    private int template = 2;
    /**
     * Ratings strictly above this go to the rate activity. With the default 3, four or five stars
     * open it and one to three take the feedback path.
     */
    private int starThreshold = 3;
    /**
     * When true, low ratings show the feedback page; when false they open the rate activity or
     * fire onFeedback, depending on feedbackCountries.
     */
    private boolean directRate = true;
    /**
     * Handed to ACDataActivity as the "back_seconds_limit" extra.
     */
    private int backSecondsLimit = 20;
    /**
     * A non-empty list sends low ratings to the rate activity when directRate is false; on the
     * feedback page, the user's country being listed switches the feedback button to the sure
     * text.
     */
    private ArrayList<String> feedbackCountries = new ArrayList<>();

    /**
     * The only template numbers applyConfig accepts.
     */
    public static final int[] templateIds = new int[]{1, 2, 3, 4, 5, 6};

    /**
     * whether the feedback button sends feedback instead of opening the rate activity
     */
    private boolean feedbackNeeded = true;

    /**
     * Last star count clicked; it is 0 until a star is clicked, and the template 1 rate button
     * stays disabled until then.
     */
    private int selectedStars = 0;

    /**
     * whether user clicked on stars or buttons
     */
    private boolean clicked = false;

    /**
     * Reads the on-screen rectangles of the dot and the fifth star and retries every 100 ms while
     * any centre coordinate is still 0, meaning layout has not placed them yet. dx and dy are the
     * offsets from the star's centre to the dot's: a dot centred at (300, 500) and a star at (420,
     * 480) give dx -120 and dy 20. After each flight the dot is hidden and the hint reposts itself
     * after 600 ms, unless a click or pause has stopped it.
     */
    private Runnable dotHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (clicked) {
                return;
            }

            Rect dot = new Rect();
            dotView.getGlobalVisibleRect(dot);
            Rect star5 = new Rect();
            starViews[4].getGlobalVisibleRect(star5);
            int cx5 = star5.centerX();
            int cy5 = star5.centerY();

            if (dot.centerX() == 0 || dot.centerY() == 0 || cx5 == 0 || cy5 == 0) {
                handler.postDelayed(dotHintRunnable, 100);
                return;
            }

            float dx = dot.centerX() - cx5;
            float dy = dot.centerY() - cy5;

            dotView.setVisibility(View.VISIBLE);
            AnimatorSet flyInOut = ViewAnimations.flyInAndOut(dotView, dx, dy);
            assert flyInOut != null;
            flyInOut.cancel();
            flyInOut.start();
            flyInOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (clicked || paused) {
                        handler.removeCallbacks(dotHintRunnable);
                        return;
                    }

                    if (dotView != null) {
                        dotView.setVisibility(View.INVISIBLE);
                    }
                    handler.postDelayed(dotHintRunnable, 600);
                }
            });
        }
    };

    /**
     * One listener for every clickable view, dispatched by view id. Any click first sets clicked,
     * which ends the dot hint; the title and description are registered too but match no branch,
     * so clicking them only does that.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clicked = true;
            int id = v.getId();

            // The close button on the rate page reports onClose and then dismisses, and
            // dismissRate adds an onDismiss call.
            if (id == RateResources.ViewIds.iv_close) {
                RateTracker.logEvent(context, "rate_close_rate_", scene);
                if (listener != null) {
                    listener.onClose();
                }
                dismissRate();
            } else if (id == RateResources.ViewIds.iv_close_feedback) {
                RateTracker.logEvent(context, "rate_close_feedback_", scene);
                dismissRate();
            } else if (id == RateResources.ViewIds.tv_feedback_btn) {
                // showFeedbackPage sets feedbackNeeded from the user's country, so the same button
                // either reports feedback or opens the rate activity.
                if (feedbackNeeded) {
                    RateTracker.logEvent(context, "rate_click_feedback_", scene);
                    if (listener != null) {
                        listener.onFeedback();
                    }
                    dismissRate();
                } else {
                    openRateActivity();
                }
            } else if (id == RateResources.ViewIds.iv_star1) {
                // selectedStars is stored before onStarSelected, which persists it as
                // "click_star_num" and the rate button later reads it.
                selectedStars = 1;
                onStarSelected(1);
            } else if (id == RateResources.ViewIds.iv_star2) {
                selectedStars = 2;
                onStarSelected(2);
            } else if (id == RateResources.ViewIds.iv_star3) {
                selectedStars = 3;
                onStarSelected(3);
            } else if (id == RateResources.ViewIds.iv_star4) {
                selectedStars = 4;
                onStarSelected(4);
            } else if (id == RateResources.ViewIds.iv_star5) {
                selectedStars = 5;
                onStarSelected(5);
            } else if (id == RateResources.ViewIds.tv_rate) {
                onRateClicked(selectedStars);
                if (listener != null) {
                    listener.onRate();
                }
             } else if (id == RateResources.ViewIds.tv_cancel) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismissRate();
            }
        }
    };

    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setSubScene(String subScene) {
        this.subScene = subScene;
    }

    /**
     * Must run before onCreateView to affect the layout or texts. Each value replaces the current
     * one only when it is non-empty or positive, and a template counts only if it matches one of
     * templateIds, so a config template of 7 leaves the current template unchanged.
     */
    public void applyConfig(RateConfig config) {
        if (config == null) {
            return;
        }

        int configTemplate = config.getTemplate();
        if (isPositive(configTemplate)) {
            for (int i = 0; i < templateIds.length; i++) {
                if (templateIds[i] == configTemplate) {
                    template = configTemplate;
                }
            }
        }
        if (isNotEmpty(config.getTitle())) {
            title = config.getTitle();
        }

        if (isNotEmpty(config.getDesc())) {
            desc = config.getDesc();
        }

        if (isNotEmpty(config.getSureText())) {
            sureText = config.getSureText();
        }

        if (isNotEmpty(config.getCancelText())) {
            cancelText = config.getCancelText();
        }

        // Only false can be applied here, so a later config cannot set directRate back to true.
        if (!config.isDirectRate()) {
            directRate = config.isDirectRate();
        }

        if (isNotEmpty(config.getFeedbackTitle())) {
            feedbackTitle = config.getFeedbackTitle();
        }

        if (isNotEmpty(config.getFeedbackDesc())) {
            feedbackDesc = config.getFeedbackDesc();
        }

        if (isNotEmpty(config.getFeedbackButtonText())) {
            feedbackButtonText = config.getFeedbackButtonText();
        }

        if (isPositive(config.getStarThreshold())) {
            starThreshold = config.getStarThreshold();
        }

        if (isPositive(config.getBackSecondsLimit())) {
            backSecondsLimit = config.getBackSecondsLimit();
        }

        // Assigned without any check, unlike the other values.
        feedbackCountries = config.getFeedbackCountries();
    }

    private boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog without a title bar, using the Holo light minimum-width dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    /**
     * Captured from getActivity in onCreateView and used for tracking, preferences and the
     * activity intent.
     */
    private Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        // Defaults and the layout choice must be settled before inflation, because layoutRes
        // decides which views exist.
        applyDefaults();
        return inflater.inflate(layoutRes, container, false);
    }

    /**
     * Fills every blank text from string resources and maps the template to a layout: 2 uses
     * fragment_rate_template1, 1 uses fragment_rate_template2, 6 uses fragment_rate_template4, and
     * 3, 4 and 5 use their own layouts. Any other number resets template to 2.
     */
    private void applyDefaults() {
        if (TextUtils.isEmpty(title)) {
            title = getString(RateResources.StringIds.rate_title);
        }
        if (TextUtils.isEmpty(desc)) {
            desc = getString(RateResources.StringIds.rate_desc);
        }
        if (TextUtils.isEmpty(sureText)) {
            sureText = getString(RateResources.StringIds.rate_sure);
        }
        if (TextUtils.isEmpty(cancelText)) {
            cancelText = getString(RateResources.StringIds.rate_cancel);
        }
        if (TextUtils.isEmpty(feedbackTitle)) {
            feedbackTitle = getString(RateResources.StringIds.rate_fb_title);
        }
        if (TextUtils.isEmpty(feedbackDesc)) {
            feedbackDesc = getString(RateResources.StringIds.rate_fb_desc);
        }
        if (TextUtils.isEmpty(feedbackButtonText)) {
            feedbackButtonText = getString(RateResources.StringIds.rate_fb_text);
        }

        if (template == 2) {
            layoutRes = RateResources.LayoutIds.fragment_rate_template1;
        } else if (template == 1) {
            layoutRes = RateResources.LayoutIds.fragment_rate_template2;
        } else if (template == 3) {
            layoutRes = RateResources.LayoutIds.fragment_rate_template3;
        } else if (template == 4) {
            layoutRes = RateResources.LayoutIds.fragment_rate_template_monster;
        } else if (template == 5) {
            layoutRes = RateResources.LayoutIds.fragment_rate_template_monster_dialog;
        } else if (template == 6) {
            layoutRes = RateResources.LayoutIds.fragment_rate_template4;
        } else {
            template = 2;
            layoutRes = RateResources.LayoutIds.fragment_rate_template1;
        }
    }

    /**
     * Every layout must contain the title, description, five stars, dot and feedback button, since
     * these are looked up and used without null checks. Views a template lacks stay null, and
     * later code reaches them only behind matching template checks.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rateArea = view.findViewById(RateResources.ViewIds.layout_area_rate);
        feedbackArea = view.findViewById(RateResources.ViewIds.layout_area_feedback);

        TextView titleText = view.findViewById(RateResources.ViewIds.tv_rate_title);
        descText = view.findViewById(RateResources.ViewIds.tv_rate_desc);
        starViews = new ImageView[5];
        starViews[0] = view.findViewById(RateResources.ViewIds.iv_star1);
        starViews[1] = view.findViewById(RateResources.ViewIds.iv_star2);
        starViews[2] = view.findViewById(RateResources.ViewIds.iv_star3);
        starViews[3] = view.findViewById(RateResources.ViewIds.iv_star4);
        starViews[4] = view.findViewById(RateResources.ViewIds.iv_star5);
        dotView = view.findViewById(RateResources.ViewIds.iv_dot);
        feedbackButton = view.findViewById(RateResources.ViewIds.tv_feedback_btn);

        if (template == 2 || template == 6) {
            closeButton = view.findViewById(RateResources.ViewIds.iv_close);
            closeButton.setOnClickListener(rateClickListener);
        } else if (template == 1) {
            rateButton = view.findViewById(RateResources.ViewIds.tv_rate);
            TextView cancelButton = view.findViewById(RateResources.ViewIds.tv_cancel);
            rateButton.setOnClickListener(rateClickListener);
            cancelButton.setOnClickListener(rateClickListener);
            // Disabled until onStarSelected enables it, so a rating cannot be submitted with zero
            // stars.
            rateButton.setEnabled(false);
            rateButton.setText(sureText);
            cancelButton.setText(cancelText);
        } else if (template == 3 || template == 4 || template == 5) {
            feedbackTitleText = view.findViewById(RateResources.ViewIds.tv_fb_title);
            feedbackTitleText.setText(feedbackTitle);
            feedbackContainer = view.findViewById(RateResources.ViewIds.layout_feedback);
            titleBar = view.findViewById(RateResources.ViewIds.layout_rate_title_bar);
            starsContainer = view.findViewById(RateResources.ViewIds.layout_stars);
        }

        if (template == 6) {
            lottieView = view.findViewById(RateResources.ViewIds.rate_click_lottie_view);
        }

        titleText.setOnClickListener(rateClickListener);
        descText.setOnClickListener(rateClickListener);
        starViews[0].setOnClickListener(rateClickListener);
        starViews[1].setOnClickListener(rateClickListener);
        starViews[2].setOnClickListener(rateClickListener);
        starViews[3].setOnClickListener(rateClickListener);
        starViews[4].setOnClickListener(rateClickListener);

        titleText.setText(title);
        // From API 24 the flag-taking overload of Html.fromHtml is used; older releases only have
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descText.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
        } else {
            descText.setText(Html.fromHtml(desc));
        }

        // Templates 1, 2 and 6 have a separate feedback area with its own title, text and close
        // button; templates 3 to 5 use tv_fb_title instead.
        if (template == 2 || template == 1 || template == 6) {
            TextView feedbackTitle = view.findViewById(RateResources.ViewIds.tv_feedback_title);
            TextView feedbackDesc = view.findViewById(RateResources.ViewIds.tv_feedback_desc);
            feedbackTitle.setText(this.feedbackTitle);
            feedbackDesc.setText(this.feedbackDesc);

            closeFeedbackButton = view.findViewById(RateResources.ViewIds.iv_close_feedback);
            closeFeedbackButton.setOnClickListener(rateClickListener);
        }

        feedbackButton.setText(feedbackButtonText);
        feedbackButton.setOnClickListener(rateClickListener);

        HashMap<String, String> params = new HashMap<>();
        params.put("country", RateTracker.getCountry(context));
        params.put("sub_scene", subScene);
        params.put("user_type", RateTracker.isNewUser(context) ? "New" : "Old");
        // Logs the show event with the user's country, sub-scene and new or old user type.
        RateTracker.logEventWithParams(context, "rate_show_", scene, params);

        // rate_show_times and last_show_millis change on every view creation; new_show_millis is
        // written only while its stored value is still 0, so it keeps the first show time.
        int showTime = PrefHelper.getInt(context, "rate_show_times");
        PrefHelper.putInt(context, "rate_show_times", showTime + 1);
        PrefHelper.putLong(context, "last_show_millis", System.currentTimeMillis());
        if (PrefHelper.getLong(context, "new_show_millis") == 0) {
            PrefHelper.putLong(context, "new_show_millis", System.currentTimeMillis());
        }
    }

    /**
     * When the user clicked something and comes back, for example from the rate activity, the
     * dialog closes instead of showing again; clearing paused lets the dot hint loop continue.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (clicked) {
            dismissRate();
        }

        paused = false;
    }

    /**
     * For every template except 6 the window height is forced to the ac_rate_dialog_height
     * dimension; template 6 keeps its layout's height.
     */
    @Override
    public void onResume() {
        super.onResume();
        dotView.setVisibility(View.INVISIBLE);
        if (template != 6 && getDialog() != null && getDialog().getWindow() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.height = (int) getResources().getDimension(RateResources.DimenIds.ac_rate_dialog_height);
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        }

        // Removing the callback before reposting keeps a single dot hint loop running after
        // repeated resumes.
        if (introStarted) {
            resetStars();
            handler.removeCallbacks(dotHintRunnable);
            handler.postDelayed(dotHintRunnable, 700);
        } else {
            if (template == 6) {
                normalStarRes = RateResources.DrawableIds.ic_star_normal_tmpl4;
                checkedStarRes = RateResources.DrawableIds.ic_star_checked_tmpl4;
            }

            // Stars appear 80 ms apart, at 200, 280, 360, 440 and 520 ms.
            long delay = 200;
            for (final ImageView imageView : starViews) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (template == 2) {
                            checkedStarRes = RateResources.DrawableIds.ic_star5_tmpl2;
                        } else if (template == 1) {
                            checkedStarRes = RateResources.DrawableIds.ic_star_checked_tmpl2;
                        } else if (template == 6) {
                            checkedStarRes = RateResources.DrawableIds.ic_star_checked_tmpl4;
                        }

                        if (template == 6) {
                            currentAnimator = ViewAnimations.bounceInRotate(imageView);
                        } else {
                            currentAnimator = ViewAnimations.bounceIn(imageView);
                        }
                        currentAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                imageView.setImageResource(checkedStarRes);
                                imageView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // true once the fifth star has finished
                                if (starAnimEndCount++ == 4) {
                                    starViews[4].post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Rect descRect = new Rect();
                                            descText.getGlobalVisibleRect(descRect);
                                            descBottom = descRect.bottom;
                                        }
                                    });

                                    // 480 ms after the intro, and only while the dialog is
                                    // visible, template 6 fades its stars out and back in, while
                                    // the others reset them and start the dot hint after 300 ms.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isVisible()) {
                                                if (template == 6) {
                                                    fadeOutStars();
                                                } else {
                                                    resetStars();
                                                    handler.postDelayed(dotHintRunnable, 300);
                                                }
                                            }
                                        }
                                    }, 480);
                                }
                            }
                        });
                        currentAnimator.start();
                    }
                }, delay);
                delay += 80;
            }

            introStarted = true;
        }
    }

    /**
     * Fades all five stars; only the fifth star's animation chains to fadeInStars, 20 ms after it
     * ends and only if the dialog is visible.
     */
    private void fadeOutStars() {
        for (int i = 0; i < starViews.length; i++) {
            Animator fadeOut = ViewAnimations.fadeOut(starViews[i]);
            if (i == 4) {
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isVisible()) {
                                    fadeInStars();
                                }
                            }
                        }, 20);
                    }
                });
            }
            fadeOut.start();
        }
    }

    /**
     * Puts every star back to the template's unselected drawable and makes it visible, which
     * clears the checked images the intro set.
     */
    private void resetStars() {
        for (int i = 0; i < starViews.length; i++) {
            ImageView imageView = starViews[i];
            int res = RateResources.DrawableIds.ic_star_normal_tmpl2;
            if (template == 6) {
                res = RateResources.DrawableIds.ic_star_normal_tmpl4;
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(getResources().getDrawable(res));
        }
    }

    /**
     * Always uses the template 4 normal drawable, since only the template 6 intro path reaches it.
     * The fifth star's animation then starts the dot hint after a further 480 ms plus 300 ms.
     */
    private void fadeInStars() {
        for (int i = 0; i < starViews.length; i++) {
            ImageView starView = starViews[i];
            int res = RateResources.DrawableIds.ic_star_normal_tmpl4;
            starView.setVisibility(View.VISIBLE);
            starView.setImageDrawable(getResources().getDrawable(res));
            Animator animator = ViewAnimations.fadeInFast(starView);
            if (i == 4) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isVisible()) {
                                    handler.postDelayed(dotHintRunnable, 300);
                                }
                            }
                        }, 480);
                    }
                });
            }
            animator.start();
        }
    }

    /**
     * Reached only from the template 1 rate button. With threshold 3, four stars open the rate
     * activity after 500 ms, while two stars show the feedback page when directRate is true.
     */
    private void onRateClicked(int stars) {
        if (stars > starThreshold) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openRateActivity();
                }
            }, 500);
        } else {
            if (directRate) {
                showFeedbackPage();
            } else {
                if (feedbackCountries.size() != 0) {
                    openRateActivity();
                } else {
                    if (listener != null) {
                        listener.onFeedback();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissRate();
                        }
                    }, 500);
                }
            }
        }
    }

    private void onStarSelected(int starReported) {
        // Copies the stored "rate_try_show_times" value into "count_click_star".
        PrefHelper.putInt(context, "count_click_star", PrefHelper.getInt(context, "rate_try_show_times"));

        // Hiding the dot here stops it showing mid-flight; the hint loop itself ends because
        // clicked is already set.
        dotView.setVisibility(View.GONE);
        HashMap<String, String> params = new HashMap<>();
        params.put("country", RateTracker.getCountry(context));
        params.put("sub_scene", subScene);
        params.put("user_type", RateTracker.isNewUser(context) ? "New" : "Old");
        params.put("start_num", String.valueOf(starReported));
        RateTracker.logEventWithParams(context, "rate_click_rate_", scene, params);

        // enable the rate button
        if (rateButton != null) {
            rateButton.setEnabled(true);
        }

        // Templates 2 to 5 load a drawable chosen by star count: picking 3 gives the first three
        // stars the drawable named "ic_star3_tmpl2" and the last two the normal star. Template 1
        // uses the checked and normal resources, and template 6 delegates to highlightStars.
        for (int i = 0; i < starViews.length; i++) {
            if (template == 2 || template == 3 || template == 4 || template == 5) {
                starViews[i].setImageResource(starReported > i ? RateTracker.getDrawableId("ic_star" + starReported + "_tmpl2", context) : RateResources.DrawableIds.ic_star_normal_tmpl2);
            } else if (template == 1) {
                starViews[i].setImageResource(starReported > i ? checkedStarRes : normalStarRes);
            } else if (template == 6) {
                highlightStars(starReported);
            }
        }

        PrefHelper.putInt(context, "click_star_num", selectedStars);
        if (listener != null) {
            listener.onStarClicked(starReported);
        }

        // High ratings open the rate activity after 800 ms, or 1500 ms in template 6, leaving time
        // for the star animation.
        if (starReported > starThreshold) {
            long startDelay = 800;
            if (template == 6) {
                startDelay = 1500;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openRateActivity();
                }
            }, startDelay);
        } else {
            // template 1 waits for the rate button
            if (template != 1) {
                // directRate true shows the feedback page after 10 ms (1500 ms in template 6).
                // Otherwise a non-empty country list opens the rate activity at once, and an empty
                // one fires onFeedback and dismisses after 500 ms (1500 ms in template 6).
                if (directRate) {
                    // open feedback page
                    long delay = 10;
                    if (template == 6) {
                        delay = 1500;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFeedbackPage();
                        }
                    }, delay);
                } else {
                    if (feedbackCountries.size() != 0) {
                        openRateActivity();
                    } else {
                        if (listener != null) {
                            listener.onFeedback();
                        }
                        long delay = 500;
                        if (template == 6) {
                            delay = 1500;
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissRate();
                            }
                        }, delay);
                    }
                }
            }
        }
    }

    /**
     * Resets each star to normal and stops at the first index not selected, scheduling an elastic
     * pop for each selected star 40 ms apart. For 3 stars, indexes 0 to 2 animate at 10, 50 and 90
     * ms, index 3 is reset and the loop returns without touching index 4.
     */
    private void highlightStars(final int starReported) {
        long delay = 10;
        int interval = 40;

        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setImageResource(normalStarRes);
            if (starReported <= i) {
                return;
            }

            final int finalI = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimatorSet elasticAnim = ViewAnimations.elasticIn(starViews[finalI]);
                    elasticAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            starViews[finalI].setImageResource(checkedStarRes);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // play lottie animation
                            if (finalI == starReported - 1) {
                                starViews[starReported - 1].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Rect resultStarRect = new Rect();
                                        starViews[finalI].getGlobalVisibleRect(resultStarRect);
                                        if (lottieView != null) {
                                            Rect lottieViewRect = new Rect();
                                            lottieView.getGlobalVisibleRect(lottieViewRect);

                                            float dx = lottieViewRect.centerX() - resultStarRect.centerX();
                                            float dy = lottieViewRect.centerY() - resultStarRect.centerY();

                                            lottieView.setVisibility(View.VISIBLE);
                                            lottieView.setTranslationX(-dx);
                                            lottieView.setTranslationY(-dy);
                                            lottieView.setAnimation("rate_click_highlight.json");
                                            lottieView.loop(false);
                                            lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    lottieView.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            });
                                            lottieView.playAnimation();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    elasticAnim.start();
                }
            }, delay);
            // The delay grows only between selected stars, so the last one is not pushed further
            // back.
            if (i < starReported - 1) {
                delay += interval;
            }
        }
    }

    /**
     * Delayed callers can run after the dialog has gone, so an unattached fragment does nothing.
     * Otherwise it starts ACDataActivity with the back-seconds limit, reports the redirect target
     * to RateTracker and dismisses.
     */
    private void openRateActivity() {
        if (!isAdded()) {
            return;
        }
        Intent feedbackIntent = new Intent(context, ACDataActivity.class);
        feedbackIntent.putExtra("back_seconds_limit", backSecondsLimit);
        startActivity(feedbackIntent);
        RateTracker.afterRateRedirect(context, RateTracker.getRedirectTarget(context));
        dismissRate();
    }

    /**
     * Written after the intro finishes; it stays 0 until then.
     */
    private int descBottom;

    /**
     * Waits 500 ms, or no time for templates 3 to 5, then picks the feedback button's role from
     * the user's country. Templates 2 and 6 slide the rate area out and the feedback area in.
     * Templates 3 to 5 fade out the title bar, fade in the feedback title and container, and move
     * the stars container, once only thanks to feedbackShown.
     */
    private void showFeedbackPage() {
        int delay = 500;
        if (template == 3 || template == 4 || template == 5) {
            delay = 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (template != 1) {
                    if (feedbackCountries.contains(RateTracker.getCountry(context))) {
                        feedbackNeeded = false;
                        feedbackButton.setText(sureText);
                    } else {
                        feedbackNeeded = true;
                        feedbackButton.setText(feedbackButtonText);
                    }
                }

                if (template == 2 || template == 6) {
                    rateArea.startAnimation(ViewAnimations.slideOutDown(rateArea));
                    feedbackArea.startAnimation(ViewAnimations.slideInUp(feedbackArea));
                } else if (template == 3 || template == 4 || template == 5) {
                    if (feedbackShown) {
                        return;
                    }
                    Animator titleFadeOut = ViewAnimations.fadeOut(titleBar);
                    titleFadeOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            titleBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    titleFadeOut.start();

                    Animator fadeIn = ViewAnimations.fadeIn(feedbackTitleText);
                    fadeIn.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackTitleText.setVisibility(View.VISIBLE);
                        }
                    });
                    fadeIn.start();

                    Animator fbFadeIn = ViewAnimations.fadeIn(feedbackContainer);
                    fbFadeIn.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackContainer.setVisibility(View.VISIBLE);
                        }
                    });
                    fbFadeIn.start();

                    Rect layoutRect = new Rect();
                    Rect starRect = new Rect();
                    starViews[4].getGlobalVisibleRect(starRect);
                    int starCenterY = starRect.centerY();
                    // dy stays 0 when the fragment has no view. Template 3 moves the stars so the
                    // fifth star's centre meets the layout's vertical centre: layout centre 600
                    // and star centre 450 give a shift of 150.
                    float dy = 0;
                    if (getView() != null) {
                        getView().getGlobalVisibleRect(layoutRect);
                        int layoutCenterY = layoutRect.centerY();
                        dy = layoutCenterY - starCenterY;
                    }

                    Animator translateYAnim;
                    // Templates 4 and 5 move the stars up to the description's bottom edge: a star
                    // centre at 450 and descBottom at 380 give -70.
                    if (template == 4 || template == 5) {
                        translateYAnim = ViewAnimations.translateYAnimator(starsContainer, -(starCenterY - descBottom));
                    } else {
                        translateYAnim = ViewAnimations.translateYAnimator(starsContainer, dy);
                    }
                    translateYAnim.start();

                    feedbackShown = true;
                }
            }
        }, delay);
    }

    /**
     * Keeps repeated calls from running the template 3 to 5 transition twice.
     */
    private boolean feedbackShown = false;

    /**
     * Set in onPause and cleared in onStart; the dot hint stops rescheduling while it is true.
     */
    private boolean paused = false;

    /**
     * Only the dot hint is cancelled here; other delayed steps stay queued.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(dotHintRunnable);
        paused = true;
    }

    /**
     * Allowing state loss lets delayed callbacks dismiss even after the activity has saved its
     * state. onDismiss is sent on every call.
     */
    private void dismissRate() {
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onDismiss();
        }
    }


    /**
     * Affects only close buttons already bound, so it must be called after onViewCreated; before
     * that both fields are null and nothing changes.
     */
    public void hideCloseButtons() {
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
        if (closeFeedbackButton != null) {
            closeFeedbackButton.setVisibility(View.GONE);
        }
    }

    /**
     * Zero and negative config values count as unset and keep the current value.
     */
    private boolean isPositive(int value) {
        return value > 0;
    }
}
