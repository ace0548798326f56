/*
 * Shows a settings menu where each entry opens another screen: app filtering, language, rating,
 * feedback, privacy or about. A share entry sends a plain-text store link for this package through
 * a chooser.
 */
package com.mellevex.tibeiv.umvcmuw;

import android.content.Intent;
import android.os.Bundle;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.main.AppFilterActivity;
import com.mellevex.tibeiv.main.AboutActivity;
import com.mellevex.tibeiv.main.BaseVpnActivity;
import com.mellevex.tibeiv.main.FeedbackActivity;
import com.mellevex.tibeiv.main.FeedbackActivity2;
import com.mellevex.tibeiv.main.LanguageActivity;
import com.mellevex.tibeiv.main.PrivacyActivity;

public class MenuActivity extends BaseVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_npmc);
        // Every listener only starts an activity and none calls finish, so Back returns to this
        // menu.
        findViewById(R.id.vpn_setting).setOnClickListener(v -> {
            startActivity(new Intent(context, AppFilterActivity.class));
        });
        findViewById(R.id.language_setting).setOnClickListener(v -> {
            startActivity(new Intent(context, LanguageActivity.class));
        });
        findViewById(R.id.menu_rate).setOnClickListener(v -> {
            startActivity(new Intent(context, FeedbackActivity.class));
        });
        // The link ends with getPackageName(), so it follows the package the app is installed
        // under; the chooser title comes from a string resource.
        findViewById(R.id.menu_share).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id" +
                    "=" + getPackageName());
            intent.setType("text/plain");
            context.startActivity(Intent.createChooser(intent, getString(R.string.res_ldwkwfd)));
        });
        findViewById(R.id.menu_feed_back).setOnClickListener(v -> {
            startActivity(new Intent(context, FeedbackActivity2.class));
        });
        findViewById(R.id.menu_privacy).setOnClickListener(v -> {
            startActivity(new Intent(context, PrivacyActivity.class));
        });
        findViewById(R.id.menu_about).setOnClickListener(v -> {
            startActivity(new Intent(context, AboutActivity.class));
        });
    }
}
