/*
 * Offers several ways to share the app, and routes every share option's click through one listener
 * that sets the activity's ad flags and then dispatches by view id to a share method. Messenger,
 * Facebook and WhatsApp options are hidden in onCreate when their package is not installed, so
 * their handlers run only when it was found. Text shares send the link from
 * ActivityUtils.playStoreUrl or the intent from ActivityUtils.shareIntent, while Bluetooth sends
 * this app's own APK file through a FileProvider Uri. Once a share has been started, a stat event
 * is recorded under one event name with a per-channel action value.
 */
package com.velvovia.vpn.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.StatAgent;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.velvovia.vpn.ui.ActivityUtils;

import free.vpn.proxy.master.vpn.R;

import java.io.File;

public class ShareActivity extends BaseActivity {
    /**
     * Single listener for all six share options; onCreate attaches it only to the views that stay
     * visible.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The no-ad flags for leaving and coming back are set before dispatch, so they are set
            // for every click, including ids that fall to the default branch.
            setSkipAdOnStop(true);
            setFromBackground(true);
            switch (v.getId()) {
                case R.id.tv_messenger_share:
                    shareMessenger();
                    break;
                case R.id.tv_bluetooth_share:
                    shareBluetooth();
                    break;
                case R.id.tv_facebook_share:
                    shareFacebook();
                    break;
                case R.id.tv_copy_link:
                    copyLink();
                    break;
                case R.id.tv_whatsapp_share:
                    shareWhatsapp();
                    break;
                case R.id.tv_more_share:
                    shareMore();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Each app-specific option is either hidden or given the listener, never both, so a hidden
        // option cannot fire. The package check runs once here, so an app installed or removed
        // while this screen is open is not noticed until the activity is recreated.
        if (!AdStatReporter.isAppInstalled(this, "com.facebook.orca")) {
            findViewById(R.id.tv_messenger_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_messenger_share).setOnClickListener(clickListener);
        }

        if (!AdStatReporter.isAppInstalled(this, "com.facebook.katana")) {
            findViewById(R.id.tv_facebook_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_facebook_share).setOnClickListener(clickListener);
        }

        if (!AdStatReporter.isAppInstalled(this, "com.whatsapp")) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(clickListener);
        }

        // These three options do not depend on one target app being installed, so they are wired
        // unconditionally.
        findViewById(R.id.tv_bluetooth_share).setOnClickListener(clickListener);
        findViewById(R.id.tv_copy_link).setOnClickListener(clickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(clickListener);
    }

    /**
     * Sends the link as plain text straight to the Messenger package, relying on onCreate having
     * shown this option only when that package was found.
     */
    private void shareMessenger() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, ActivityUtils.playStoreUrl(this));
        intent.setType("text/plain");
        intent.setPackage("com.facebook.orca");
        startActivity(intent);
        StatAgent.recordEventWithParams(this, "stat_4_2_0_share", "action", "click_messenger");
    }

    /**
     * Builds a link share for the Facebook SDK dialog from the same URL; the event is recorded
     * only when canShow accepts the content, otherwise nothing is shown or logged.
     */
    private void shareFacebook() {
        ShareDialog shareDialog = new ShareDialog(this);
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(ActivityUtils.playStoreUrl(this)))
                .build();
        if (shareDialog.canShow(shareLinkContent)) {
            shareDialog.show(shareLinkContent);
            StatAgent.recordEventWithParams(this, "stat_4_2_0_share", "action", "click_facebook");
        }
    }

    /**
     * Restricts the intent from ActivityUtils.shareIntent to WhatsApp. A failure to start it is
     * printed and swallowed, and the stat event is skipped because it comes after startActivity
     * inside the try.
     */
    private void shareWhatsapp() {
        Intent intent = ActivityUtils.shareIntent(this);
        intent.setPackage("com.whatsapp");
        try {
            startActivity(intent);
            StatAgent.recordEventWithParams(this, "stat_4_2_0_share", "action", "click_whatsapp");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the APK as a stream to the given package and grants the receiver read access to the
     * content Uri. It returns silently, without an event, when getApkUri yields null. Exceptions
     * from startActivity are left to the caller, which is why shareBluetooth wraps this call.
     */
    private void shareViaApp(String packageName, String clickName) {
        Uri apkUri = getApkUri();
        if (apkUri == null) return;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, apkUri);
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        StatAgent.recordEventWithParams(this, "stat_4_2_0_share", "action", clickName);
    }

    private void shareBluetooth() {
        try {
            shareViaApp("com.android.bluetooth", "click_bluetooth");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the link on the clipboard, labelled with the app name, and confirms with a long toast.
     */
    private void copyLink() {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(getString(R.string.app_name), ActivityUtils.playStoreUrl(this));
        manager.setPrimaryClip(clipData);
        Toast.makeText(this, R.string.share_copy_link_toast, Toast.LENGTH_LONG).show();
        StatAgent.recordEventWithParams(this, "stat_4_2_0_share", "action", "click_copy");
    }

    /**
     * Wraps the shared intent in a system chooser titled with the settings share string, so the
     * user picks the target app.
     */
    private void shareMore() {
        startActivity(Intent.createChooser(ActivityUtils.shareIntent(this),
                getString(R.string.settings_share)));
        StatAgent.recordEventWithParams(this, "stat_4_2_0_share", "action", "click_more");
    }

    /**
     * Returns a content Uri (FileProvider) for this app's installed APK, or null when the file is
     * missing or the package lookup throws.
     */
    private Uri getApkUri() {
        Uri uri = null;
        try {
            // sourceDir is the installed base APK path. The authority is the package name plus
            // ".files" and must match a declared FileProvider whose paths cover that file;
            // otherwise getUriForFile throws, the catch below handles it, and null is returned.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File file = new File(appInfo.sourceDir);
            if (file.exists()) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return uri;
    }
}
