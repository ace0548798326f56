/*
 * Collects typed feedback and posts it as a JSON request; whether the request succeeds or fails,
 * it shows the same message and closes the screen.
 */
package com.mellevex.tibeiv.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.support.NetworkHelper;

import org.json.JSONObject;

public class FeedbackActivity2 extends BaseVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_kebh);

        findViewById(R.id.submit).setOnClickListener(v -> {
            String text = ((EditText) findViewById(R.id.content)).getText().toString();
            // Empty input sends nothing and leaves the screen open, without showing the loading
            // state.
            if (TextUtils.isEmpty(text)) return;
            submit(text);
        });
    }

    private void submit(String text) {
        showLoading();
        try {
            JSONObject json = new JSONObject();
            // The request body pairs an action key with the typed text, for example act=feedback
            // and content=hello.
            json.put("act","feedback");
            json.put("content", text);
            NetworkHelper.postRequest(this, "https://service.example/api.php", json, response -> {
                Toast.makeText(context,R.string.res_croor, Toast.LENGTH_LONG).show();
                finish();
            }, error -> {
                // The error path matches the success path, so the user sees one outcome either
                // way.
                Toast.makeText(context,R.string.res_croor, Toast.LENGTH_LONG).show();
                finish();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
