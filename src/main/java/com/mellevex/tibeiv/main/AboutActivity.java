/*
 * Shows the about screen: a button that opens PrivacyActivity and a label filled with the app's
 * version name.
 */
package com.mellevex.tibeiv.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mellevex.tibeiv.R;

public class AboutActivity extends BaseVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_uvgnraqy);

        View web_btn = findViewById(R.id.privacy_policy);
        web_btn.setOnClickListener((v) -> {
            startActivity(new Intent(context, PrivacyActivity.class));
        });

        try {
            // The app's own package is queried with flags 0, which is enough for versionName; if
            // the lookup fails, the label keeps the text from its layout.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView _v_name = findViewById(R.id.v_name);
            _v_name.setText(getString(R.string.res_dhzf, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
