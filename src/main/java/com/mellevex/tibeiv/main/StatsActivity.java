/*
 * Shows figures saved in AppConfig: time elapsed since the session start, bytes sent and received,
 * and the profile name. Values are read once in onCreate and do not refresh while the screen is
 * open.
 */
package com.mellevex.tibeiv.main;

import android.os.Bundle;
import android.widget.TextView;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.support.NetUtils;

public class StatsActivity extends BaseVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_ukbtyfl);
        initData();
    }

    private void initData() {
        try {
            AppConfig config = ConfigStore.getConfig();
            // For example, a session start 90,000 ms before now passes 90,000 to formatDuration.
            long elapsed = System.currentTimeMillis() - config.getSessionStart();
            TextView leave = findViewById(R.id.leave_time);
            leave.setText(NetUtils.formatDuration(elapsed));
            TextView dataCount = findViewById(R.id.data_count);
            // The string resource takes the formatted sent size first and the received size
            // second.
            dataCount.setText(getString(R.string.res_stwv, NetUtils.formatSize(config.getBytesSent()), NetUtils.formatSize(config.getBytesReceived())));
            TextView profile = findViewById(R.id.profile);
            profile.setText(config.getProfileName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
