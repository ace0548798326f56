/*
 * Runs the main screen of a VPN client. It shows the chosen profile, the remaining time and the
 * traffic, switches between the connected and unconnected areas, and starts or stops the tunnel. A
 * broadcast receiver is registered in onCreate and unregistered in onDestroy. On each broadcast it
 * feeds upload and download totals into two rolling 40-sample line charts and re-evaluates the
 * cooldowns of the two time-extension buttons. Connecting goes through connectVpn, which loads
 * servers, picks one and sets pendingVpnStart before startVPN; vpnConnected then uses that flag to
 * decide whether to show an ad. Shared settings live in the AppConfig fetched from ConfigStore on
 * each use and saved after every change.
 */
package com.mellevex.tibeiv.ui;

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
import com.mellevex.tibeiv.main.AboutActivity;
import com.mellevex.tibeiv.main.BaseVpnActivity;
import com.mellevex.tibeiv.main.StatsActivity;
import com.mellevex.tibeiv.main.FeedbackActivity;
import com.mellevex.tibeiv.main.FeedbackActivity2;
import com.mellevex.tibeiv.main.PrivacyActivity;
import com.mellevex.tibeiv.main.ServerListAltActivity;
import com.mellevex.tibeiv.main.SettingsActivity;
import com.mellevex.tibeiv.dialog.CountdownDialog;
import com.mellevex.tibeiv.dialog.ExtendTimeDialog;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.dialog.TitleDialog;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.support.NetUtils;
import com.mellevex.tibeiv.support.ServerListLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HomeActivity extends BaseVpnActivity {

    /**
     * When true, vpnDisConnected opens StatsActivity after one second. fixed_tools sets it to
     * false to skip that for one disconnect, and vpnDisConnected sets it back to true. It is
     * static, so the value is shared across instances.
     */
    public static boolean autoNavigate = true;
    /**
     * Set to true by connectVpn just before startVPN and cleared by vpnConnected. While it is
     * false, vpnConnected only closes the loading view, so a connection not started through
     * connectVpn shows no banner, ad or extend-time dialog. It is static, so the value is shared
     * across instances.
     */
    public static boolean pendingVpnStart = false;

    TextView profileText;
    TextView leaveTimeText;
    TextView netSpeedText;

    /**
     * Limits the automatic connection in onConnect to the first onConnect call of this instance;
     * later calls only refresh the state.
     */
    boolean firstConnect = true;

    LineChart uploadChart;
    LineChart downloadChart;

    /**
     * Rolling windows of per-broadcast values in KiB, oldest first. The receiver appends one value
     * to each and trims it to maxSamples.
     */
    LinkedList<Long> uploadSamples = new LinkedList<>();
    LinkedList<Long> downloadSamples = new LinkedList<>();
    /**
     * Window size for both sample lists; setupChart also seeds each chart with this many zero
     * points, so the line spans the full width before data arrives.
     */
    final int maxSamples = 40;
    BannerAdView bannerAd;

    /**
     * Runs once per broadcast with the registered action. It updates the samples first, then the
     * views, and finally the enabled state of both extension buttons.
     */
    BroadcastReceiver trafficReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                AppConfig config = ConfigStore.getConfig();
                long now = System.currentTimeMillis();
                // getIntervalMs holds an absolute end time in milliseconds (onConnect sets it to
                // now + 300000), so subtracting now gives the remaining time. The result turns
                // negative once that end time has passed.
                long leaveTime = config.getIntervalMs() - now;
                long total_up = intent.getLongExtra("eklla", 0L);
                long total_down = intent.getLongExtra("olzwsi", 0L);

                // Integer division converts bytes to KiB and drops the remainder, so 5000 bytes
                // becomes 4.
                uploadSamples.addLast(total_up / 1024L);
                downloadSamples.addLast(total_down / 1024L);

                // Each broadcast adds exactly one element, so removing one keeps the size at most
                // 40. On the 41st broadcast the first sample is dropped.
                if (uploadSamples.size() > maxSamples) {
                    uploadSamples.removeFirst();
                }
                if (downloadSamples.size() > maxSamples) {
                    downloadSamples.removeFirst();
                }

                // Samples are still collected while paused, so the charts are current on resume;
                // only the view updates are skipped.
                if (isOnPause) return;
                updateChart(uploadChart, uploadSamples);
                updateChart(downloadChart, downloadSamples);
                leaveTimeText.setText(NetUtils.formatDuration(leaveTime));
                netSpeedText.setText(getString(R.string.res_teerdgzpj,
                        NetUtils.formatSize(total_up),
                        NetUtils.formatSize(total_down)));


                // Seconds left before the button can be used again
                long totalTime = config.getAddOneHourCooldown();
                // Elapsed seconds since getAddOneHourTime, compared with getAddOneHourCooldown in
                // seconds. For example, a cooldown of 600 with a show 90 s ago leaves 510, so the
                // button is disabled and 510 is shown.
                long takeTime = (now - config.getAddOneHourTime()) / 1000L;
                // The result is negative once the cooldown has passed, which the checks below
                // treat the same as zero.
                long timeout = totalTime - takeTime;

                // Under 3 counted shows there is no cooldown and the button stays enabled.
                if (config.getShowCount() < 3) {
                    timeout = 0;
                }

                // The button and its label are enabled or disabled together, by the same test.
                findViewById(R.id.add_1_hour).setEnabled(timeout <= 0);
                findViewById(R.id.add_1_hour_label).setEnabled(timeout <= 0);
                // The hint text is set even when its root is hidden, so a negative count can sit
                // in an invisible view.
                add1HourHint.setText(String.valueOf(timeout));
                findViewById(R.id.add_1_hour_hint_root).setVisibility(timeout > 0 ? View.VISIBLE : View.GONE);


                // The second button uses the same rule with getAddTwoHourCooldown, measured from
                // getLastShowTime and gated on getShowCount.
                totalTime = config.getAddTwoHourCooldown();
                // Recomputed from getLastShowTime rather than getAddOneHourTime, so the two
                // buttons can come off cooldown at different moments.
                takeTime = (now - config.getLastShowTime()) / 1000L;
                timeout = totalTime - takeTime;

                if (config.getShowCount() < 3) {
                    timeout = 0;
                }

                findViewById(R.id.add_2_hour).setEnabled(timeout <= 0);
                findViewById(R.id.add_2_hour_label).setEnabled(timeout <= 0);
                add2HourHint.setText(String.valueOf(timeout));
                findViewById(R.id.add_2_hour_hint_root).setVisibility(timeout > 0 ? View.VISIBLE : View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All views looked up below must exist in this layout; a missing id would make a later
        // findViewById call return null.
        setContentView(R.layout.res_qotwie);

        bannerAd = findViewById(R.id.bannerAd);
        drawerLayout = findViewById(R.id.drawerLayout);

        profileText = findViewById(R.id.vpn_profile);
        leaveTimeText = findViewById(R.id.leave_time);
        netSpeedText = findViewById(R.id.net_speed);

        uploadChart = findViewById(R.id.lineChartUp);
        downloadChart = findViewById(R.id.lineChartDown);

        setupChart(uploadChart);
        setupChart(downloadChart);

        // Every click listener is the activity itself, so each id must have a case in onClick to
        // do anything.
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

        // These hints are assigned before the receiver is registered below, because the receiver
        // writes to both of them.
        add1HourHint = findViewById(R.id.add_1_hour_hint);
        add2HourHint = findViewById(R.id.add_2_hour_hint);

        AppConfig config = ConfigStore.getConfig();
        // Only the one-hour button is hidden when the flag is not 1; its label and hint views are
        // left as they are.
        findViewById(R.id.add_1_hour).setVisibility(config.getAddHourEnabled() == 1 ?
                View.VISIBLE : View.GONE);

        try {
            // If registration fails, the error is logged and onCreate continues, and the charts
            // and cooldowns then never update.
            registerReceiver(trafficReceiver, new IntentFilter("ssz"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips labels, axes, legend and touch handling so only a bare white line shows. It also
     * installs the single data set that updateChart later fetches at index 0.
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
            // Keeps the baseline at zero even though the left axis is hidden, so all-zero data
            // draws as a flat line at the bottom.
            chart.getAxisLeft().setAxisMinimum(0f);

            List<Entry> entries = new ArrayList<>();

            // entries is empty here, so the loop adds x values 0 to 39, all with y 0.
            for (int i = entries.size(); i < maxSamples; i++) {
                entries.add(new Entry(i, 0f));
            }

            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setColor(Color.WHITE);
            dataSet.setCircleColor(Color.WHITE);
            dataSet.setLineWidth(1f);
            // Draws the line as a smoothed curve between points.
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSet.setDrawCircles(false);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawValues(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            LineData lineData = new LineData(dataSets);
            chart.setData(lineData);

            chart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds entries with x equal to the list index, so after 40 samples the oldest sits at 0
     * and the newest at 39. It then replaces the values of the first data set and notifies the
     * data set, the chart data and the chart in that order, so bounds are recalculated before the
     * redraw. The cast assumes setupChart ran; if it did not, the exception is caught and logged.
     */
    private void updateChart(LineChart chart, List<Long> samples) {
        try {
            List<Entry> entries = new ArrayList<>();
            for (int i = 0, len = samples.size(); i < len; i++) {
                entries.add(new Entry(i, samples.get(i)));
            }
            LineDataSet chartDataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            chartDataSet.setValues(entries);
            chartDataSet.notifyDataSetChanged();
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
        // Binding here and unbinding in onPause keeps the service binding limited to the time the
        // screen is in the foreground.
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
            // after this activity is gone.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Wrapped in try/catch because unregistering a receiver that was never registered
            // throws, which can happen if registration failed in onCreate.
            unregisterReceiver(trafficReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the view on every call. On the first call only, when no VPN is running and a
     * profile name is stored, it sets the end time to now plus 300000 ms (five minutes) and saves
     * it before connecting, so the countdown starts at 5:00.
     */
    @Override
    public void onConnect() {
        refreshState();
        if (firstConnect) {
            firstConnect = false;
            AppConfig config = ConfigStore.getConfig();
            if (!isVPNRunning() && !TextUtils.isEmpty(config.getProfileName())) {
                config.setIntervalMs(System.currentTimeMillis() +
                        300000L);
                ConfigStore.saveConfig(config);
                connectVpn(true, false);
            }
        }
    }

    @Override
    public void onDisConnect() {
        refreshState();
    }

    @Override
    public void vpnConnected() {
        refreshState();
        if (!pendingVpnStart) {
            closeLoading();
            return;
        }

        // The banner loads only for connections started through connectVpn.
        if (bannerAd != null) {
            bannerAd.loadBanner();
        }

        // Cleared before any ad loads, so a second vpnConnected from the same start does not show
        // another ad.
        pendingVpnStart = false;
        AppConfig config = ConfigStore.getConfig();

        // A config value of 1 selects the rewarded path; any other value uses the interstitial.
        if (config.getUseRewardedAd() == 1) {
            new RewardedAdLoader(this, new AdEventListener() {
                @Override
                public void onRewardedAdReady(RewardedAdLoader ad) {
                    super.onRewardedAdReady(ad);
                    closeLoading();
                    // A null ad means none was available. With getStopOnNoReward set to 1 that
                    // alone stops the VPN, while with an ad ready the dialog is shown instead.
                    if (ad != null) {
                        new ExtendTimeDialog(context).show();
                    } else if (config.getStopOnNoReward() == 1) {
                        stopVPN();
                    }
                }

                @Override
                public void onAdDisplayed(RewardedAdLoader ad, boolean isEarnedReward) {
                    super.onAdDisplayed(ad, isEarnedReward);
                    // A displayed ad that ends without an earned reward also stops the VPN under
                    // the same setting.
                    if (config.getStopOnNoReward() == 1 && !isEarnedReward) {
                        stopVPN();
                    }
                }

            }).loadAd();
        } else {
            // On the interstitial path no outcome stops the VPN; a missing ad just closes the
            // loading view.
            new InterstitialAdManager(this, new AdEventListener() {
                @Override
                public void onInterstitialReady(InterstitialAdManager tyt) {
                    closeLoading();
                    if (tyt != null) {
                        new ExtendTimeDialog(context).show();
                    }
                }

            }).loadAdIfNeeded();
        }
    }

    @Override
    public void vpnDisConnected() {
        super.vpnDisConnected();
        refreshState();
        // A false value consumes a one-time skip set by fixed_tools and resets it for later
        // disconnects.
        if (!autoNavigate) {
            autoNavigate = true;
            return;
        }
        // Removing the callback first means several disconnects within one second still open
        // StatsActivity only once.
        handler.removeCallbacks(openMainAfterDelay);
        handler.postDelayed(openMainAfterDelay, 1000L);
    }

    TextView add1HourHint;
    TextView add2HourHint;

    /**
     * Leaves the previous profile text in place when the stored name is empty. It shows exactly
     * one of the connected and unconnected areas, chosen by isVPNRunning.
     */
    private final void refreshState() {
        try {
            AppConfig config = ConfigStore.getConfig();
            if (!TextUtils.isEmpty(config.getProfileName())) {
                profileText.setText(config.getProfileName());
            }
            findViewById(R.id.connected_area).setVisibility(isVPNRunning() ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.un_connected_area).setVisibility(isVPNRunning() ?
                    View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final Runnable openMainAfterDelay = () -> {
        startActivity(new Intent(context, StatsActivity.class));
    };

    /**
     * Counts connectVpn calls since the last reset; tap_to_open and fixed_tools reset it to 0.
     */
    int tapConnectCount = 0;

    /**
     * Loads the server list, picks a country list and a first server, saves it and starts the VPN.
     * Every failure ends by closing the loading view and showing an OkDialog. reArrange is passed
     * through unchanged to saveServerConfig and to the retry.
     */
    private final void connectVpn(boolean showLoading, boolean reArrange) {
        tapConnectCount++;
        if (showLoading) {
            showLoading();
        }

        try {
            ServerListLoader.loadServerList(context, servers -> {
                // A null or empty result ends the attempt right away, with no retry.
                if (servers == null || servers.isEmpty()) {
                    handler.post(() -> {
                        closeLoading();
                        new OkDialog(context).show();
                    });
                    return;
                }

                // Prefers the list for the stored country code and falls back to the list of the
                // first key in the map's key order when there is no code or no list for it.
                String countryCode = ServerListLoader.getCountryCode();
                List<ProxyInfo> list = null;
                if (!TextUtils.isEmpty(countryCode)) {
                    list = servers.get(countryCode);
                }

                if (list == null) {
                    list = servers.get(new ArrayList<>(servers.keySet()).get(0));
                }

                ServerListLoader.deliverFirstServer(list, server -> {
                    if (server == null) {
                        // Retry once before giving up
                        handler.post(() -> {
                            // Trace: a tap resets the count to 0 and the first call makes it 1. On
                            // failure 1 < 2, so a retry runs without a second loading view and
                            // makes it 2. If that also fails, 2 < 2 is false and the dialog is
                            // shown.
                            if (tapConnectCount < 2) {
                                connectVpn(false, reArrange);
                            } else {
                                closeLoading();
                                new OkDialog(context).show();
                            }
                        });
                        return;
                    }
                    // The server is saved and the flag is set before startVPN, so vpnConnected
                    // sees pendingVpnStart as true when the connection comes up.
                    NetUtils.saveServerConfig(server, false, reArrange);
                    pendingVpnStart = true;
                    startVPN();
                });
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by loadServerList reach here; failures inside
            // the callbacks take the paths above.
            e.printStackTrace();
            handler.post(() -> {
                closeLoading();
                new OkDialog(context).show();
            });
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // vpn_profile and choose_vpn both open the server list.
        switch (v.getId()) {
            case R.id.vpn_profile:
            case R.id.choose_vpn:
                startActivity(new Intent(context, ServerListAltActivity.class));
                break;
            case R.id.tap_to_open:
                // The count is reset so each tap gets its own single retry.
                tapConnectCount = 0;
                connectVpn(true, true);
                break;
            case R.id.tap_to_stop:
                stopVPN();
                break;
            case R.id.menus:
                drawerLayout.open();
                break;
            case R.id.menu_setting:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, SettingsActivity.class));
                break;
            case R.id.menu_privacy:
                // Unlike the other menu items, this one does not close the drawer first.
                try {
                    startActivity(new Intent(context, PrivacyActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.menu_rate:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, FeedbackActivity.class));
                break;
            case R.id.menu_about:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, AboutActivity.class));
                break;
            case R.id.menu_share:
                drawerLayout.closeDrawers();
                // Sends a store-page link built from this app's package name through the system
                // chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details" +
                        "?id=" + getPackageName());
                shareIntent.setType("text/plain");
                Intent chooser = Intent.createChooser(shareIntent, getString(R.string.res_ldwkwfd));
                context.startActivity(chooser);
                break;
            case R.id.menu_feed_back:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, FeedbackActivity2.class));
                break;
            case R.id.add_1_hour:
                // The hour is added as soon as an interstitial is ready, before TitleDialog is
                // shown. For example, 10 minutes left becomes 70 minutes, because 3600000 ms is
                // added to the stored end time.
                showLoading();
                new InterstitialAdManager(((Activity) context), false, true,
                        new AdEventListener() {
                            @Override
                            public void onInterstitialReady(InterstitialAdManager tyt) {
                                closeLoading();
                                if (tyt != null) {
                                    AppConfig config = ConfigStore.getConfig();
                                    config.setIntervalMs(config.getIntervalMs() + 3600000L);
                                    ConfigStore.saveConfig(config);
                                    new TitleDialog(context, tyt, getString(R.string.res_szyr))
                                            .show();
                                }
                            }
                        }).loadAdIfNeeded();
                break;
            case R.id.add_2_hour:
                // Two hours (7200000 ms) are added only when the reward is earned in
                // onAdDisplayed, not when the ad loads.
                showLoading();
                new RewardedAdLoader(((Activity) context), false, true, new AdEventListener() {
                    @Override
                    public void onRewardedAdReady(RewardedAdLoader ad) {
                        closeLoading();
                        if (ad != null) {
                            new CountdownDialog(context, ad).show();
                        }
                    }

                    @Override
                    public void onAdDisplayed(RewardedAdLoader ad, boolean isEarnedReward) {
                        if (isEarnedReward) {
                            AppConfig config = ConfigStore.getConfig();
                            config.setIntervalMs(config.getIntervalMs() + 7200000L);
                            ConfigStore.saveConfig(config);
                        }
                    }

                }).loadAd();
                break;
            case R.id.fixed_tools:
                // autoNavigate is cleared before stopVPN, so the disconnect it causes does not
                // open StatsActivity. The loading view is shown once here, and the delayed
                // connectVpn(false, true) does not show it again.
                autoNavigate = false;
                showLoading();
                stopVPN();
                // Reconnects one second after the stop with a fresh retry count; onDestroy removes
                // this post if the activity goes away first.
                handler.postDelayed(() -> {
                    tapConnectCount = 0;
                    connectVpn(false, true);
                }, 1000L);
                break;
        }
    }
}
