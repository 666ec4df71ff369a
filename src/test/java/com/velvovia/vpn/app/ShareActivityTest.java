/*
 * Robolectric tests of ShareActivity's share rows. Copy link is checked on the system clipboard
 * against the URL from ActivityUtils.playStoreUrl. The Facebook row is checked by which activity
 * it starts, after the test calls AppDriver.startProviders, grants INTERNET and installs a package
 * named com.facebook.katana.
 */
package com.velvovia.vpn.app;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velvovia.vpn.ui.ActivityUtils;
import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void copyLinkPutsTheShareLinkOnTheClipboard() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();

        activity.findViewById(R.id.tv_copy_link).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip and compares it with the URL that ActivityUtils
        // builds for the same context, so the test follows whatever link that helper returns.
        assertEquals(ActivityUtils.playStoreUrl(activity), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void facebookRowOpensTheSdksShareDialog() throws Exception {
        AppDriver.startProviders();
        // A normal permission, which the system grants at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Only the package name is set; this is enough for a lookup by name in the shadow package
        // manager to find the package as installed.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        // The activity is built after the permission and package are in place, so both exist
        // before setup() runs its creation.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();

        activity.findViewById(R.id.tv_facebook_share).performClick();

        // No Facebook app answers the native share here, so the SDK falls back to its web dialog.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only the target class name is compared; the share content carried in the intent is not
        // checked.
        assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());
    }
}
