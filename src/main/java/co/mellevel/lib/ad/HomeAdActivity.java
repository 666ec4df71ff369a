/*
 * Activity that shows an already loaded full_home ad, found in AdManager2 by the placement name
 * passed as the "ad_placement" intent extra. onCreate picks a layout by the ad's layoutType and
 * binds its views, then reports onShown and pauses the ad. If there is no placement, no matching
 * ad, missing bitmaps or any exception, it finishes at once. Closing through the close view or
 * back button unregisters the view, reports onClosed, unpauses and reloads the ad.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;

import free.vpn.proxy.master.vpn.R;

/**
 * 用于展示自定义原生广告的 Activity
 */

public class HomeAdActivity extends Activity implements View.OnClickListener {
    private HomeFullAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any content is set, so the orientation request applies from the start.
        lockOrientation();
        // The placement name is the key used to find the ad.
        String placement = getIntent().getStringExtra("ad_placement");
        try {
            if (!TextUtils.isEmpty(placement)) {
                // The provider is used only if it is a HomeFullAd. Any other result or null falls
                // through to finish() below.
                AdProvider provider = AdManager2.findLoadedAdById(placement, "full_home");
                if (provider instanceof HomeFullAd) {
                    ad = (HomeFullAd) provider;
                    // Layouts 2, 4, 5 and 6 are not shown by this activity. It closes without
                    // calling onShown or setPaused.
                    if (ad.layoutType == 4 || ad.layoutType == 5 || ad.layoutType == 6 || ad.layoutType == 2) {
                        finish();
                        return;
                    } else if (ad.layoutType == 3) {
                        setContentView(R.layout.activity_home_ad3);
                        bindAd3Views();
                    } else {
                        // Layout 1 is used for every layoutType not handled above, and it needs
                        // both the icon and the main image.
                        if (ad.iconBitmap == null || ad.imageBitmap == null) {
                            finish();
                            return;
                        } else {
                        setContentView(R.layout.activity_home_ad1);
                        // The background drawable is looked up by name at runtime, and the default
                        // background stays when no such drawable exists.
                        int bgId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                        if (bgId != 0) {
                            findViewById(R.id.homeAdContainer).setBackgroundResource(bgId);
                        }
                        bindAd1Views();
                        }

                    }
                    // onShown and setPaused(true) run only after a layout has been bound
                    // successfully.
                    if (ad.listener != null) {
                        ad.listener.onShown();
                    }
                    ad.setPaused(true);
                    return;
                }
            }
        } catch (Exception ignore) {
        }
        // Reached when no ad was bound or when binding threw. The activity never stays open
        // without an ad.
        finish();
    }

    /**
     * Forces portrait except on API 26 and 27 when the app targets API 27 or higher, where the
     * orientation is left as declared.
     */
    private void lockOrientation() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1) {
            ApplicationInfo info = getApplicationInfo();
            if (info.targetSdkVersion >= Build.VERSION_CODES.O_MR1) {
                return;
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Only the call-to-action text is registered with the ad as its click target; the icon and
     * pictures are not.
     */
    private void bindAd1Views() {
        ImageView iv_icon = findViewById(R.id.imageViewAdIcon);
        TextView tv_title = findViewById(R.id.textViewAppName);
        TextView tv_desc = findViewById(R.id.textViewAppDesc);
        TextView tv_action = findViewById(R.id.textViewAction);
        View close = findViewById(R.id.closeAdImageView);
        close.setOnClickListener(this);
        tv_title.setText(ad.title);
        tv_desc.setText(ad.shortDesc);
        tv_action.setText(ad.callToAction);
        iv_icon.setImageBitmap(ad.iconBitmap);
        ad.registerView(tv_action);
        // An optional button background, also looked up by name.
        int btnBgId = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (btnBgId != 0) {
            tv_action.setBackgroundResource(btnBgId);
        }
        ImageView pic_shadow = findViewById(R.id.imageViewAdPicShadow);
        // The same bitmap fills both the shadow view and the main picture.
        pic_shadow.setImageBitmap(ad.imageBitmap);
        ImageView iv_pic = findViewById(R.id.imageViewAdPic);
        iv_pic.setImageBitmap(ad.imageBitmap);
    }

    /**
     * Layout 3 binds only the main image, which also serves as the registered click target.
     */
    private void bindAd3Views() {
        View close = findViewById(R.id.closeAdImageView);
        close.setOnClickListener(this);
        ImageView iv_pic = findViewById(R.id.adImageView);
        iv_pic.setImageBitmap(ad.imageBitmap);
        ad.registerView(iv_pic);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeAdImageView) {
            // Routed through onBackPressed so that closing by button and by back key share one
            // teardown path.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The order here is unregister, then onClosed, then unpause, then reload. The listener is
        // cleared so onClosed fires only once, and ad is nulled so a second back press skips all
        // of this.
        if (ad != null) {
            ad.unregisterView();
            if (ad.listener != null) {
                ad.listener.onClosed();
                ad.listener = null;
            }
            ad.setPaused(false);
            ad.reload();
            ad = null;
        }
        try {
            super.onBackPressed();
        } catch (Exception ignore) {
        }
    }
}
