package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import co.mellevel.lib.rate.animation.PrefHelper;
import co.mellevel.lib.rate.animation.RateTracker;
import co.mellevel.lib.res.R;

/**
 * Store guide: shows a hint and opens this app's store page. Coming back sooner than
 * back_seconds_limit seconds does not count as rated, so the rating card may show again.
 */
public class ACDataActivity extends Activity {
    private int backSecondsLimit;
    private long leaveMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backSecondsLimit = getIntent().getIntExtra("back_seconds_limit", 20);
        Toast.makeText(this, R.string.rate_guide, Toast.LENGTH_LONG).show();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RateTracker.getRedirectTarget(this))));
        } catch (Exception e) {
            // no store app: the web page of the listing
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (Exception ignored) {
                finish();
            }
        }
        leaveMillis = System.currentTimeMillis();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (System.currentTimeMillis() - leaveMillis < backSecondsLimit * 1000L) {
            PrefHelper.putLong(this, "rate_redirect_millis", 0);
        }
        finish();
    }
}
