/*
 * Checks that VipFeaturesActivity's three-page pager keeps freeTV gone on the second page and
 * shows it once the third page is selected and the main looper has run. A click on freeTV then
 * starts MainActivity and finishes this activity.
 */
package com.velvovia.vpn.app;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipFeaturesActivityTest {

    @Test
    public void theFreeOptionShowsOnTheThirdPageAndGoesHome() {
        VipFeaturesActivity activity = Robolectric.buildActivity(VipFeaturesActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.featureViewPager);
        View free = activity.findViewById(R.id.freeTV);
        assertEquals(3, pager.getAdapter().getCount());
        // Indexes are zero-based, so 1 is the second page and 2 below is the last.
        pager.setCurrentItem(1);
        assertEquals(View.GONE, free.getVisibility());

        pager.setCurrentItem(2);
        // Runs the work posted by the page change, so that the visibility check sees the result of
        // that work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, free.getVisibility());
        free.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
