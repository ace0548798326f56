/*
 * Drives the main VPN screen: it starts and stops the tunnel, shows live traffic, and lets the
 * user extend the session by watching ads. A broadcast receiver registered in onCreate feeds
 * upload and download speeds into two rolling 40-sample buffers. It then redraws both line charts
 * and updates the remaining-time label and the add-time buttons' cooldowns. The overridden
 * callbacks onConnect, vpnConnected and vpnDisConnected refresh the connected and unconnected
 * areas. startVpnFlow loads the server list, picks and saves a server and starts the VPN, setting
 * showAdOnConnect so the next vpnConnected shows an ad. The session end is stored in AppConfig as
 * an absolute time in milliseconds, and the add-time buttons push it forward.
 */
package com.mellevex.tibeiv.umvcmuw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.lbof.AdEventListener;
import com.mellevex.tibeiv.lbof.BannerAdView;
import com.mellevex.tibeiv.lbof.InterstitialAdManager;
import com.mellevex.tibeiv.lbof.RewardedAdLoader;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.model.ProxyInfo;
import com.mellevex.tibeiv.dialog.CountdownDialog;
import com.mellevex.tibeiv.dialog.ExtendTimeDialog;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.dialog.TitleDialog;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.support.NetUtils;
import com.mellevex.tibeiv.support.ServerListLoader;
import com.mellevex.tibeiv.main.BaseVpnActivity;
import com.mellevex.tibeiv.main.FeedbackActivity;
import com.mellevex.tibeiv.main.PrivacyActivity;
import com.mellevex.tibeiv.main.StatsActivity;
import com.mellevex.tibeiv.main.AboutActivity;
import com.mellevex.tibeiv.main.FeedbackActivity2;
import com.mellevex.tibeiv.main.ServerListAltActivity;
import com.mellevex.tibeiv.main.SettingsActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends BaseVpnActivity {
    DrawerLayout drawerLayout;
    TextView profileView;
    TextView leaveTimeView;
    TextView netSpeedView;
    LineChart upChart;
    LineChart downChart;
    BannerAdView bannerAd;

    /**
     * Lets onConnect auto-start the VPN only on the first service connection of this activity
     * instance, not on every resume.
     */
    boolean firstConnect = true;
    /**
     * Static, so the flag is shared across instances; fixed_tools clears it to suppress one
     * StatsActivity launch, and vpnDisConnected sets it back to true.
     */
    public static boolean showInfoOnDisconnect = true;
    /**
     * Rolling speed samples in units of 1024 of the broadcast value, oldest first, capped at
     * maxPoints.
     */
    LinkedList<Long> upSpeeds = new LinkedList<>();
    LinkedList<Long> downSpeeds = new LinkedList<>();
    TextView add1HourHintView;
    TextView add2HourHintView;
    /**
     * Width of the chart window; setupChart pre-fills this many zero points and the receiver trims
     * both buffers to it.
     */
    final int maxPoints = 40;

    /**
     * Set only by startVpnFlow just before startVPN, so the ad in vpnConnected follows a start
     * made from this screen; vpnConnected resets it after one use.
     */
    public static boolean showAdOnConnect = false;

    /**
     * Handles each traffic broadcast: it buffers the sample, then refreshes charts, remaining time
     * and both add-time buttons.
     */
    BroadcastReceiver trafficReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AppConfig config = ConfigStore.getConfig();
                long currentTime = System.currentTimeMillis();
                // getIntervalMs holds the session end time, not a duration, so this gives
                // milliseconds left; it goes negative once the session has passed its end.
                long leaveTime = config.getIntervalMs() - currentTime;

                // Missing extras default to 0, which still adds a zero point to each chart.
                long uploadSpeed = intent.getLongExtra("eklla", 0);
                long downloadSpeed = intent.getLongExtra("olzwsi", 0);

                // Integer division: a value of 5120 is stored as 5 and 1000 as 0.
                upSpeeds.addLast(uploadSpeed / 1024);
                downSpeeds.addLast(downloadSpeed / 1024);

                // Only one sample is added per broadcast, so a single removeFirst keeps each
                // buffer at 40 or fewer entries.
                if (upSpeeds.size() > maxPoints) {
                    upSpeeds.removeFirst();
                }

                if (downSpeeds.size() > maxPoints) {
                    downSpeeds.removeFirst();
                }

                // Samples are still buffered while paused, so the charts show the latest 40 points
                // when the screen returns, but no views are touched.
                if (isOnPause) {
                    return;
                }

                updateChart(upChart, upSpeeds);
                updateChart(downChart, downSpeeds);
                leaveTimeView.setText(NetUtils.formatDuration(leaveTime));
                netSpeedView.setText(getString(R.string.res_teerdgzpj, NetUtils.formatSize(uploadSpeed), NetUtils.formatSize(downloadSpeed)));

                // Remaining cooldown in seconds; no cooldown until the button was used three times
                long leaveTimeSeconds = config.getAddOneHourCooldown() - (currentTime - config.getAddOneHourTime()) / 1000;
                if (config.getShowCount() < 3) {
                    leaveTimeSeconds = 0;
                }
                findViewById(R.id.add_1_hour).setEnabled(leaveTimeSeconds <= 0);
                findViewById(R.id.add_1_hour_label).setEnabled(leaveTimeSeconds <= 0);
                add1HourHintView.setText(String.valueOf(leaveTimeSeconds));
                findViewById(R.id.add_1_hour_hint_root).setVisibility(leaveTimeSeconds > 0 ? View.VISIBLE : View.GONE);

                // The two-hour cooldown is measured from getLastShowTime instead of
                // getAddOneHourTime. For example, a cooldown of 300 with 120000 ms elapsed gives
                // 300 - 120 = 180 seconds, so the button is disabled and the hint reads 180.
                leaveTimeSeconds = config.getAddTwoHourCooldown() - (currentTime - config.getLastShowTime()) / 1000;
                if (config.getShowCount() < 3) {
                    leaveTimeSeconds = 0;
                }

                findViewById(R.id.add_2_hour).setEnabled(leaveTimeSeconds <= 0);
                findViewById(R.id.add_2_hour_label).setEnabled(leaveTimeSeconds > 0 ? false : true);
                add2HourHintView.setText(String.valueOf(leaveTimeSeconds));
                findViewById(R.id.add_2_hour_hint_root).setVisibility(leaveTimeSeconds <= 0 ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_qotwie);
        bannerAd = findViewById(R.id.bannerAd);
        drawerLayout = findViewById(R.id.drawerLayout);
        profileView = findViewById(R.id.vpn_profile);
        leaveTimeView = findViewById(R.id.leave_time);
        netSpeedView = findViewById(R.id.net_speed);
        upChart = findViewById(R.id.lineChartUp);
        downChart = findViewById(R.id.lineChartDown);
        setupChart(upChart);
        setupChart(downChart);

        findViewById(R.id.menus).setOnClickListener(this);
        findViewById(R.id.menu_setting).setOnClickListener(this);
        findViewById(R.id.menu_privacy).setOnClickListener(this);
        findViewById(R.id.menu_rate).setOnClickListener(this);
        findViewById(R.id.menu_about).setOnClickListener(this);
        findViewById(R.id.menu_share).setOnClickListener(this);
        findViewById(R.id.menu_feed_back).setOnClickListener(this);
        findViewById(R.id.choose_vpn).setOnClickListener(this);
        findViewById(R.id.tap_to_stop).setOnClickListener(this);
        findViewById(R.id.tap_to_open).setOnClickListener(this);
        findViewById(R.id.add_1_hour).setOnClickListener(this);
        findViewById(R.id.add_2_hour).setOnClickListener(this);
        findViewById(R.id.vpn_profile).setOnClickListener(this);
        findViewById(R.id.fixed_tools).setOnClickListener(this);

        add1HourHintView = findViewById(R.id.add_1_hour_hint);
        add2HourHintView = findViewById(R.id.add_2_hour_hint);

        AppConfig appConfig = ConfigStore.getConfig();

        // The one-hour button is only offered when getAddHourEnabled() is 1. The two-hour button is
        // always visible.
        findViewById(R.id.add_1_hour).setVisibility(appConfig.getAddHourEnabled() == 1 ? View.VISIBLE : View.GONE);
        try {
            // Registered for the whole activity lifetime and unregistered only in onDestroy, so
            // samples keep arriving while paused.
            registerReceiver(trafficReceiver, new IntentFilter("ssz"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the chart as a bare sparkline with no touch, axes, labels, legend or description,
     * and installs the single data set that updateChart later replaces in place.
     */
    private void setupChart(LineChart chart) {
        try {
            chart.setBackgroundColor(Color.TRANSPARENT);
            chart.setPadding(0, 0, 0, 0);

            chart.getDescription().setEnabled(false);

            chart.setTouchEnabled(false);
            chart.setDrawGridBackground(false);

            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);
            chart.setPinchZoom(false);

            chart.getXAxis().setDrawLabels(false);
            chart.getAxisLeft().setDrawLabels(false);
            chart.getAxisRight().setDrawLabels(false);
            chart.getLegend().setEnabled(false);

            chart.getAxisRight().setEnabled(false);
            chart.getAxisLeft().setEnabled(false);
            chart.getXAxis().setEnabled(false);

            // Pins the baseline to zero so low speeds are not stretched to fill the chart height.
            chart.getAxisLeft().setAxisMinimum(0);

            // Forty zero points at x 0..39 draw a flat full-width line before any sample arrives.
            List<Entry> entries = new ArrayList<>();
            while (entries.size() < maxPoints) {
                entries.add(new Entry(entries.size(), 0));
            }

            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setColor(Color.WHITE);
            dataSet.setCircleColor(Color.WHITE);
            dataSet.setLineWidth(1f);
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSet.setDrawCircles(false);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawValues(false);

            ArrayList<ILineDataSet> list = new ArrayList<ILineDataSet>();
            list.add(dataSet);
            LineData lineData = new LineData(list);
            chart.setData(lineData);

            chart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the entries from the buffer with x equal to the buffer index. It writes them into
     * data set 0 created by setupChart; if setupChart failed and the chart has no data, the
     * exception is caught and logged.
     */
    private void updateChart(LineChart chart, List<Long> values) {
        try {
            List<Entry> entries = new ArrayList<>();
            for (int i = 0, len = values.size(); i < len; i++) {
                entries.add(new Entry(i, (long) values.get(i)));
            }

            LineDataSet lineDataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            lineDataSet.setValues(entries);

            // The data set, the LineData and the chart each recompute their cached bounds, so the
            // y range follows the new maximum.
            lineDataSet.notifyDataSetChanged();
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is bound while visible and unbound in onPause; onConnect and onDisConnect
        // report on that binding.
        bindVPNService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unBindVPNService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Drops pending posts (a StatsActivity launch, the fix-tools reconnect) so none runs
            // after this screen is gone.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(trafficReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after each bind; refreshes the view, then on the first connection only auto-starts the
     * VPN when none is running and a profile name was saved before.
     */
    @Override
    public void onConnect() {
        refreshVpnState();
        if (firstConnect) {
            firstConnect = false;
            AppConfig config = ConfigStore.getConfig();
            if (!isVPNRunning() && !TextUtils.isEmpty(config.getProfileName())) {
                // Starts a fresh session ending 300000 ms (five minutes) from now, overwriting any
                // earlier end time.
                config.setIntervalMs(System.currentTimeMillis() + 300000L);
                ConfigStore.saveConfig(config);
                startVpnFlow(true, false);
            }
        }
    }

    @Override
    public void onDisConnect() {
        refreshVpnState();
    }

    @Override
    public void vpnConnected() {
        refreshVpnState();
        // Without a pending start from startVpnFlow, only the loading dialog is closed and no ad
        // is requested.
        if (!showAdOnConnect) {
            closeLoading();
        } else {
            if (bannerAd != null) {
                bannerAd.loadBanner();
            }
            showAdOnConnect = false;
            AppConfig config = ConfigStore.getConfig();
            // When getUseRewardedAd is 1 a rewarded ad follows the connection; any other value
            // uses an interstitial instead.
            if (config.getUseRewardedAd() == 1) {
                new RewardedAdLoader(MainActivity.this, new AdEventListener() {
                    @Override
                    public void onRewardedAdReady(RewardedAdLoader rewardedAdLoader) {
                        super.onRewardedAdReady(rewardedAdLoader);
                        MainActivity.this.closeLoading();
                        // A null loader is treated as no ad. The VPN is then stopped only when
                        // getStopOnNoReward is 1.
                        if (rewardedAdLoader != null) {
                            new ExtendTimeDialog(MainActivity.this.context).show();
                        } else {
                            if (config.getStopOnNoReward() == 1) {
                                MainActivity.this.stopVPN();
                            }
                        }
                    }

                    @Override
                    public void onAdDisplayed(RewardedAdLoader rewardedAdLoader, boolean earn) {
                        super.onAdDisplayed(rewardedAdLoader, earn);
                        // An ad shown without an earned reward stops the VPN only under the same
                        // getStopOnNoReward flag.
                        if (config.getStopOnNoReward() == 1 && !earn) {
                            MainActivity.this.stopVPN();
                        }
                    }
                }).loadAd();
            } else {
                // A null manager closes the loading dialog without showing ExtendTimeDialog and
                // leaves the VPN running.
                new InterstitialAdManager(this, new AdEventListener() {
                    @Override
                    public void onInterstitialReady(InterstitialAdManager interstitialAdManager) {
                        MainActivity.this.closeLoading();
                        if (interstitialAdManager != null) {
                            new ExtendTimeDialog(MainActivity.this.context).show();
                        }
                    }
                }).loadAdIfNeeded();
            }

        }
    }

    @Override
    public void vpnDisConnected() {
        super.vpnDisConnected();
        refreshVpnState();
        // A cleared flag consumes one disconnect without opening StatsActivity and is re-armed for
        // the next one.
        if (!showInfoOnDisconnect) {
            showInfoOnDisconnect = true;
        } else {
            // Removing first ensures repeated disconnect events start at most one pending
            // StatsActivity launch.
            handler.removeCallbacks(toNextInfo);
            handler.postDelayed(toNextInfo, 1000);
        }
    }

    /**
     * Opens the statistics screen; it is posted with a one-second delay from vpnDisConnected and
     * cancelled in onDestroy.
     */
    private final Runnable toNextInfo = () -> {
        startActivity(new Intent(context, StatsActivity.class));
    };

    /**
     * Shows the saved profile name and switches between the connected and unconnected areas. An
     * empty name leaves the label's previous text in place.
     */
    private void refreshVpnState() {
        try {
            AppConfig config = ConfigStore.getConfig();
            if (!TextUtils.isEmpty(config.getProfileName())) {
                profileView.setText(config.getProfileName());
            }

            findViewById(R.id.connected_area).setVisibility(isVPNRunning() ? View.VISIBLE : View.GONE);
            findViewById(R.id.un_connected_area).setVisibility(isVPNRunning() ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts startVpnFlow calls in the current attempt; tap_to_open and fixed_tools reset it to 0,
     * while the auto-start in onConnect relies on its initial 0.
     */
    int retryCount = 0;

    /**
     * Loads the server list asynchronously and picks a server list for the country code or,
     * failing that, the map's first key. It then takes the first deliverable server, saves it and
     * starts the VPN. showLoadingDialog is false on the retry so a second dialog is not opened.
     */
    private void startVpnFlow(boolean showLoadingDialog, boolean skipCheck) {
        retryCount++;
        if (showLoadingDialog) {
            showLoading();
        }
        try {
            ServerListLoader.loadServerList(context, infoMap -> {
                // A null or empty map ends the attempt with OkDialog, and the UI work is posted
                // through handler rather than run inside the loader callback.
                if (infoMap == null || infoMap.isEmpty()) {
                    handler.post(() -> {
                        closeLoading();
                        new OkDialog(context).show();
                    });
                } else {
                    String key = ServerListLoader.getCountryCode();
                    List<ProxyInfo> infoList = null;
                    if (!TextUtils.isEmpty(key)) {
                        infoList = infoMap.get(key);
                    }
                    // Covers both a missing country code and a code with no entry in the map; the
                    // map is known to be non-empty here, so get(0) has a key.
                    if (infoList == null) {
                        List<String> keyList = new ArrayList<>(infoMap.keySet());
                        infoList = infoMap.get(keyList.get(0));
                    }

                    ServerListLoader.deliverFirstServer(infoList, proxyInfo -> {
                        if (proxyInfo == null) {
                            // Retry once before giving up
                            handler.post(() -> {
                                // Worked case: the first call makes retryCount 1 and the retry
                                // makes it 2. A second null server then fails this check and shows
                                // OkDialog.
                                if (retryCount < 2) {
                                    startVpnFlow(false, skipCheck);
                                } else {
                                    closeLoading();
                                    new OkDialog(context).show();
                                }
                            });
                        } else {
                            // skipCheck is true for starts from tap_to_open and fixed_tools and
                            // false for the automatic start in onConnect.
                            NetUtils.saveServerConfig(proxyInfo, false, skipCheck);
                            showAdOnConnect = true;
                            startVPN();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous failure from loadServerList ends the attempt the same way as an empty
            // list.
            handler.post(() -> {
                closeLoading();
                new OkDialog(context).show();
            });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.menus) {
            drawerLayout.open();
        } else if (viewId == R.id.menu_setting) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(context, SettingsActivity.class));
        } else if (viewId == R.id.menu_rate) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(context, FeedbackActivity.class));
        } else if (viewId == R.id.menu_privacy) {
            // Unlike the other menu entries, this one leaves the drawer open and guards the launch
            // with a try block.
            try {
                startActivity(new Intent(context, PrivacyActivity.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (viewId == R.id.menu_about) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(context, AboutActivity.class));
        } else if (viewId == R.id.menu_share) {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Shares a store link built from this app's package name as plain text through a
            // chooser.
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id" +
                    "=" + getPackageName());
            intent.setType("text/plain");
            context.startActivity(Intent.createChooser(intent, getString(R.string.res_ldwkwfd)
            ));
        } else if (viewId == R.id.menu_feed_back) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(context, FeedbackActivity2.class));
        } else if (viewId == R.id.tap_to_open) {
            // A manual start resets the retry budget so it again allows one retry.
            retryCount = 0;
            startVpnFlow(true, true);
        } else if (viewId == R.id.tap_to_stop) {
            stopVPN();
        } else if (viewId == R.id.choose_vpn || viewId == R.id.vpn_profile) {
            startActivity(new Intent(context, ServerListAltActivity.class));
        } else if (viewId == R.id.add_1_hour) {
            showLoading();
            // The hour is added as soon as a non-null manager is delivered, before TitleDialog
            // shows the ad, so the extension does not depend on the ad being watched.
            new InterstitialAdManager((Activity) context, false, true, new AdEventListener() {
                @Override
                public void onInterstitialReady(InterstitialAdManager interstitialAdManager) {
                    MainActivity.this.closeLoading();
                    if (interstitialAdManager != null) {
                        AppConfig config = ConfigStore.getConfig();
                        // Adds 3600000 ms to the stored end time; for example, an end 10 minutes
                        // away becomes 70 minutes away.
                        config.setIntervalMs(config.getIntervalMs() + 60 * 60 * 1000);
                        ConfigStore.saveConfig(config);
                        new TitleDialog(MainActivity.this.context, interstitialAdManager, MainActivity.this.getString(R.string.res_szyr)).show();
                    }
                }
            }).loadAdIfNeeded();
        } else if (viewId == R.id.add_2_hour) {
            showLoading();
            new RewardedAdLoader((Activity) context, false, true, new AdEventListener() {
                @Override
                public void onRewardedAdReady(RewardedAdLoader rewardedAdLoader) {
                    MainActivity.this.closeLoading();
                    if (rewardedAdLoader != null) {
                        new CountdownDialog(MainActivity.this.context, rewardedAdLoader).show();
                    }
                }

                @Override
                public void onAdDisplayed(RewardedAdLoader rewardedAdLoader, boolean earn) {
                    // Here the two hours (7200000 ms) are added only when the ad reports an earned
                    // reward; a shown ad without a reward changes nothing.
                    if (earn) {
                        AppConfig config = ConfigStore.getConfig();
                        config.setIntervalMs(config.getIntervalMs() + 120 * 60 * 1000);
                        ConfigStore.saveConfig(config);
                    }
                }
            }).loadAd();
        } else if (viewId == R.id.fixed_tools) {
            // The flag must be cleared before stopVPN so the resulting vpnDisConnected skips
            // StatsActivity. The restart waits 1 s and reuses the loading dialog already shown.
            showInfoOnDisconnect = false;
            showLoading();
            stopVPN();
            handler.postDelayed(() -> {
                retryCount = 0;
                startVpnFlow(false, true);
            }, 1000);
        }

    }
}
