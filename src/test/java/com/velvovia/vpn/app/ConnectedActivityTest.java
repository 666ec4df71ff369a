/*
 * Robolectric tests of the rating card on ConnectedActivity. open builds the page and runs 1.5 s
 * of looper time, then each test taps a star or the page card and checks the started intent. Five
 * stars mark the main rating as done and open the store guide with a 20 s back limit. Two stars
 * show the feedback panel, whose button opens the in-app feedback page. A preset
 * rate_redirect_millis shows the page card instead.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.RateHelper;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.animation.PrefHelper;
import free.vpn.proxy.master.vpn.R;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {

    private ConnectedActivity open() {
        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        // The 1.5 s let the work that the page posts with a delay run before anything is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(1500, MILLISECONDS);
        return activity;
    }

    @Test
    public void fiveStarsOpenTheStoreGuide() {
        ConnectedActivity activity = open();
        // Checked first, so the isRated result at the end comes from the tap and not from earlier
        // state.
        assertFalse(RateHelper.isRated(activity, "main"));

        activity.findViewById(R.id.iv_star5).performClick();
        // One second of looper time lets the reaction that the star tap posts run before the
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(1000, MILLISECONDS);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACDataActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(20, next.getIntExtra("back_seconds_limit", 0));
        assertTrue(RateHelper.isRated(activity, "main"));
    }

    @Test
    public void twoStarsShowTheFeedbackPanelWhoseButtonSendsFeedback() {
        ConnectedActivity activity = open();

        activity.findViewById(R.id.iv_star2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1000, MILLISECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_area_feedback).getVisibility());
        // Two stars start no activity on their own, and only the feedback button does.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // No mail app here, so feedback goes to the in-app page.
        activity.findViewById(R.id.tv_feedback_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACFeedbackActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void afterRatingThePageCardOpensTheFacebookPage() {
        // A nonzero rate_redirect_millis makes the page behave as if rating were done, so it shows
        // the page card.
        PrefHelper.putLong(RuntimeEnvironment.getApplication(), "rate_redirect_millis", 1);
        ConnectedActivity activity = open();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_fbcard"));
        ((android.view.ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The link is the mobile page address built from the facebook_page_id string resource.
        assertEquals("https://m.facebook.com/" + activity.getString(R.string.facebook_page_id), next.getDataString());
    }
}
