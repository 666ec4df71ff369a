/*
 * Shows a form with an e-mail field and a message field. On the send button it validates them and
 * records one statistics event with the device info, user id, e-mail and message, then shows a
 * confirmation and closes. When validation fails nothing is recorded and the field shows its hint
 * as an error.
 */
package co.mellevel.lib.fb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.mellevel.lib.fb.util.FeedbackHelper;
import co.mellevel.lib.res.R;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * In-app feedback page, for devices without a mail app. The text goes out as the "ac_feedback"
 * event with the device info; user_id comes with a signed-in user, and email_required makes the
 * e-mail field mandatory.
 */
public class ACFeedbackActivity extends Activity {
    private EditText emailEdit;
    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_feedback);
        emailEdit = findViewById(R.id.ac_fb_email);
        contentEdit = findViewById(R.id.ac_fb_content);
        findViewById(R.id.ac_fb_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String email = emailEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        // The message is checked first, so with both fields empty only the message field shows an
        // error.
        if (TextUtils.isEmpty(content)) {
            contentEdit.setError(getString(R.string.ac_fb_hint_content));
            return;
        }
        if (TextUtils.isEmpty(email) && getIntent().getBooleanExtra("email_required", false)) {
            emailEdit.setError(getString(R.string.ac_fb_hint_email));
            return;
        }

        Map<String, String> params = new HashMap<>();
        JSONObject info = FeedbackHelper.getDeviceInfo(this);
        Iterator<String> keys = info.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns each device value into text for the string map.
            params.put(key, info.optString(key));
        }
        // Gives "0" when the starting intent carries no user_id.
        params.put("user_id", String.valueOf(getIntent().getIntExtra("user_id", 0)));
        // These three keys are put after the device info, so they win over any device key with the
        // same name.
        params.put("email", email);
        params.put("content", content);
        StatAgent.recordEventWithMap(this, "ac_feedback", params);
        Toast.makeText(this, R.string.ac_fb_sent, Toast.LENGTH_SHORT).show();
        // Closes right after recording the event; no server reply is awaited.
        finish();
    }
}
