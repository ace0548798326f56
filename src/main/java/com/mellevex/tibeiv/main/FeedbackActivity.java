/*
 * Collects a star rating and posts it to the service as a JSON object with an act of feedback and
 * the star count, showing the loading dialog while the request runs.
 */
package com.mellevex.tibeiv.main;

import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.Toast;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.support.NetworkHelper;

import org.json.JSONObject;

public class FeedbackActivity extends BaseVpnActivity {
    RatingBar rate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        rate = findViewById(R.id.rate);
        findViewById(R.id.submit).setOnClickListener((v) -> {
            // A rating of zero means no star was picked, so the tap does nothing.
            if (rate.getRating() <= 0) {
                return;
            }
            submitFeedback(rate.getRating());
        });
    }


    private void submitFeedback(float rate) {
        showLoading();
        try {
            JSONObject json = new JSONObject();
            json.put("act", "feedback");
            json.put("stars", rate);
            // The success callback and the failure callback both show the same submitted toast and
            // close the screen.
            NetworkHelper.postRequest(this, "https://vpn-service.example/api.php", json, (response) -> {
                Toast.makeText(context, R.string.feedback_submitted, Toast.LENGTH_LONG).show();
                finish();
            }, (e) -> {
                Toast.makeText(context, R.string.feedback_submitted, Toast.LENGTH_LONG).show();
                finish();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
