/*
 * Full-screen form of HomeAppAd that shows by starting HomeAdActivity, passing the placement in
 * the "ad_placement" extra.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.nativead.HomeAppAd;

public class HomeFullAd extends HomeAppAd {

    public HomeFullAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public boolean show() {
        Intent intent = new Intent(context, HomeAdActivity.class);
        // NEW_TASK allows the launch from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ad_placement", getPlacement());
        // Any failure to start the activity is reported as not shown.
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    @Override
    public String getProviderName() {
        return "full_home";
    }
}
