/*
 * Settings screen where each row opens another screen: the app filter, language, feedback, second
 * feedback, privacy and about screens, plus a share row. Every listener is attached in onCreate
 * after setContentView, because findViewById needs the inflated layout. A row id missing from that
 * layout would make findViewById return null and the setOnClickListener call throw.
 */
package com.mellevex.tibeiv.main;

import android.content.Intent;
import android.os.Bundle;

import com.mellevex.tibeiv.R;

public class SettingsActivity extends BaseVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_npmc);

        findViewById(R.id.vpn_setting).setOnClickListener(v -> {
            startActivity(new Intent(context, AppFilterActivity.class));
        });

        findViewById(R.id.language_setting).setOnClickListener(v -> {
            startActivity(new Intent(context, LanguageActivity.class));
        });

        findViewById(R.id.menu_rate).setOnClickListener(v -> {
            startActivity(new Intent(context, FeedbackActivity.class));
        });

        findViewById(R.id.menu_share).setOnClickListener(v -> {
            // The shared plain text is a store-page address ending in getPackageName(), so it
            // follows the installed package id. The chooser lets the user pick the receiving app
            // each time.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, getString(R.string.res_ldwkwfd)));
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
