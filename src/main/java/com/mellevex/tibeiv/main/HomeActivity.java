/*
 * Runs the VPN home screen: connect and stop controls, a drawer menu, a countdown to a saved
 * deadline, and two live traffic charts. A broadcast receiver registered in onCreate adds transfer
 * samples to two rolling lists, then redraws the charts, the countdown and the cooldowns of the
 * add-time buttons. The service callbacks refresh the connected and idle areas. They also attempt
 * one automatic connect, run an ad flow after a connect this app started, and open the stats
 * screen after a disconnect. The static flags vpnStartPending and autoNavigate are shared with
 * other screens that start or stop the VPN.
 */
package com.mellevex.tibeiv.main;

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
import com.mellevex.tibeiv.dialog.CountdownDialog;
import com.mellevex.tibeiv.dialog.ExtendTimeDialog;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.dialog.TitleDialog;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.model.ProxyInfo;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.support.NetUtils;
import com.mellevex.tibeiv.support.ServerListLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HomeActivity extends BaseVpnActivity {

    /**
     * When false, the next vpnDisConnected skips opening the stats screen and sets this back to
     * true; fixed_tools and the server group screen clear it before they stop the VPN.
     */
    public static boolean autoNavigate = true;
    LineChart uploadChart, downloadChart;
    TextView add1HourHint, add2HourHint, vpnProfile, leaveTime, netSpeed;
    DrawerLayout drawerLayout;
    /**
     * Limits the automatic connect in onConnect to the first call on this activity instance.
     */
    boolean firstConnect = true;
    /**
     * Rolling history of the first transfer extra in KiB, oldest first, capped at maxSamples
     * entries; downloadSamples holds the second extra the same way.
     */
    LinkedList<Long> uploadSamples = new LinkedList<>();
    LinkedList<Long> downloadSamples = new LinkedList<>();
    /**
     * Set just before startVPN by a connect that this screen or the server group screen started;
     * vpnConnected reads it to decide whether to run the ad flow, then clears it.
     */
    public static boolean vpnStartPending = false;
    /**
     * Both sample lists and the seeded chart entries use this length, so each chart shows at most
     * 40 points.
     */
    final int maxSamples = 40;
    BannerAdView bannerAd;
    /**
     * Handles the periodic timer broadcast: samples are stored even while the activity is paused
     * so the history stays continuous, but the views are only updated while it is in front.
     */
    BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AppConfig config = ConfigStore.getConfig();
                long now = System.currentTimeMillis();
                // Milliseconds left until the saved deadline; the value goes negative once the
                // deadline has passed and is formatted as it is.
                long betweenInterval = config.getIntervalMs() - now;

                long upload = intent.getLongExtra("eklla", 0);
                long download = intent.getLongExtra("olzwsi", 0);

                // Integer division to KiB, so 5000 bytes becomes 4 and anything under 1024 bytes
                // becomes 0.
                uploadSamples.addLast(upload / 1024L);
                downloadSamples.addLast(download / 1024L);

                // Each broadcast adds exactly one entry, so dropping one head entry keeps each
                // list at 40 once it is full.
                if (uploadSamples.size() > maxSamples) {
                    uploadSamples.removeFirst();
                }
                if (downloadSamples.size() > maxSamples) {
                    downloadSamples.removeFirst();
                }
                // While paused, only the histories grow; the charts and texts catch up on the
                // first broadcast after resume.
                if (isOnPause) {
                    return;
                }
                setLineChartData(uploadChart, uploadSamples);
                setLineChartData(downloadChart, downloadSamples);

                leaveTime.setText(NetUtils.formatDuration(betweenInterval));
                // The raw byte values, not the KiB samples, go to the size formatter.
                netSpeed.setText(getString(R.string.net_speed_format, NetUtils.formatSize(upload), NetUtils.formatSize(download)));

                // The cooldown counts seconds while the elapsed time is in ms divided by 1000.
                // With a cooldown of 60 and a show 10 s ago, 50 seconds are left. The cooldown
                // only applies from the third counted ad show on.
                long prepLeft = (config.getAddOneHourCooldown() - (now - config.getAddOneHourTime()) / 1000);
                if (config.getShowCount() < 3) {
                    prepLeft = 0L;
                }

                // With prepLeft at 50 the button and its label are disabled and the hint shows 50;
                // at 0 or below both are enabled and the hint row is hidden.
                findViewById(R.id.add_1_hour).setEnabled(prepLeft <= 0L);
                findViewById(R.id.add_1_hour_label).setEnabled(prepLeft <= 0L);
                add1HourHint.setText(String.valueOf(prepLeft));
                findViewById(R.id.add_1_hour_hint_root).setVisibility(prepLeft > 0L ? View.VISIBLE : View.GONE);

                // Same cooldown rule for the 2-hour button, using its own cooldown, the last rewarded
                // show time and the show count.
                long waitRewardTime = (config.getAddTwoHourCooldown() - (now - config.getLastShowTime()) / 1000);
                if (config.getShowCount() < 3) {
                    waitRewardTime = 0L;
                }

                findViewById(R.id.add_2_hour).setEnabled(waitRewardTime <= 0L);
                findViewById(R.id.add_2_hour_label).setEnabled(waitRewardTime <= 0L);
                add2HourHint.setText(String.valueOf(waitRewardTime));
                findViewById(R.id.add_2_hour_hint_root).setVisibility(waitRewardTime <= 0L ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        bannerAd = findViewById(R.id.bannerAd);

        drawerLayout = findViewById(R.id.drawerLayout);
        vpnProfile = findViewById(R.id.vpn_profile);
        leaveTime = findViewById(R.id.leave_time);
        netSpeed = findViewById(R.id.net_speed);

        // The activity is the click listener for every control, and onClick dispatches on the view
        // id.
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

        add1HourHint = findViewById(R.id.add_1_hour_hint);
        add2HourHint = findViewById(R.id.add_2_hour_hint);
        uploadChart = findViewById(R.id.lineChartUp);
        downloadChart = findViewById(R.id.lineChartDown);

        // Both charts are seeded before the receiver is registered, because setLineChartData
        // replaces the values of the data set at index 0 and needs it to exist.
        setupChart(uploadChart);
        setupChart(downloadChart);

        AppConfig config = ConfigStore.getConfig();
        // The 1-hour button appears only when addHourEnabled is exactly 1.
        findViewById(R.id.add_1_hour).setVisibility(config.getAddHourEnabled() == 1 ? View.VISIBLE : View.GONE);

        try {
            // The receiver stays registered until onDestroy, not just until onPause, so samples
            // keep arriving while the screen is in the background.
            registerReceiver(timerReceiver, new IntentFilter("ssz"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips the chart down to a bare white line, with no touch, drag, zoom, labels, axes, legend
     * or description. It then seeds the line with 40 zero points, so the line starts flat and
     * later updates can swap values into the same data set.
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

            // A floor of zero keeps the line at the bottom when every sample is zero.
            chart.getAxisLeft().setAxisMinimum(0f);

            List<Entry> entries = new ArrayList<>();
            while (entries.size() < maxSamples) {
                entries.add(new Entry(entries.size(), 0f));
            }

            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setColor(Color.WHITE);
            dataSet.setCircleColor(Color.WHITE);
            dataSet.setLineWidth(1f);
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            dataSet.setDrawCircles(false);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawValues(false);

            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            chart.setData(new LineData(dataSets));
            chart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the entries from the sample list, with x equal to the list position so the oldest
     * sample is drawn at x 0. The new entries replace the values of the first data set in place.
     * With fewer than 40 samples, the line covers only that many points.
     */
    private void setLineChartData(LineChart chart, List<Long> datas) {
        try {
            List<Entry> entries = new ArrayList<>();
            for (int index = 0, l = datas.size(); index < l; index++) {
                entries.add(new Entry(index, datas.get(index)));
            }
            LineDataSet dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            dataSet.setValues(entries);
            // The data set, the chart data and the chart are each notified in this order so the
            // chart recomputes its bounds before the redraw.
            dataSet.notifyDataSetChanged();

            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding on resume and unbinding on pause ties the service connection to the time the screen
     * is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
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
            // Drops pending posts (a report navigation, the fix-tools reconnect) so none runs after
            // the activity is gone.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(timerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the stats screen; vpnDisConnected posts it with a one-second delay.
     */
    private final Runnable toNextInfo = () -> startActivity(new Intent(context, StatsActivity.class));

    /**
     * Refreshes the state areas; on the first call only, if the VPN is not running and a profile
     * name is saved, it sets the deadline to five minutes from now (300,000 ms) and connects with
     * the loading dialog and autoStart false.
     */
    @Override
    public void onConnect() {
        refreshVpnState();

        if (firstConnect) {
            firstConnect = false;
            AppConfig config = ConfigStore.getConfig();
            if (!isVPNRunning() && !TextUtils.isEmpty(config.getProfileName())) {
                config.setIntervalMs(System.currentTimeMillis() + 5 * 60 * 1000L);
                ConfigStore.saveConfig(config);
                connectVpn(true, false);
            }
        }
    }

    /**
     * Only refreshes the connected and idle areas.
     */
    @Override
    public void onDisConnect() {
        refreshVpnState();
    }

    @Override
    public void vpnConnected() {
        // The rewarded path is used when useRewardedAd is 1, otherwise the interstitial path.
        refreshVpnState();
        // Without a pending start this callback only closes the loading dialog; with one, it loads
        // the banner and runs a single ad flow chosen by the config.
        if (!vpnStartPending) {
            closeLoading();
        } else {
            if (bannerAd != null) {
                bannerAd.loadBanner();
            }
            // Cleared before the ad loads, so a later connected callback does not start a second
            // ad flow.
            vpnStartPending = false;
            AppConfig config = ConfigStore.getConfig();
            if (config.getUseRewardedAd() == 1) {
                new RewardedAdLoader(HomeActivity.this, new AdEventListener() {
                    @Override
                    public void onRewardedAdReady(RewardedAdLoader rewardedAd) {
                        super.onRewardedAdReady(rewardedAd);
                        closeLoading();
                        // A null rewarded ad means none could be loaded; otherwise the extend-time
                        // dialog is shown.
                        if (rewardedAd != null) {
                            new ExtendTimeDialog(context).show();
                        } else {
                            // With stopOnNoReward 1, the VPN is stopped when no rewarded ad is
                            // available, or when the ad ends without a reward.
                            if (config.getStopOnNoReward() == 1) {
                                stopVPN();
                            }
                        }
                    }

                    @Override
                    public void onAdDisplayed(RewardedAdLoader ad, boolean isRewarded) {
                        super.onAdDisplayed(ad, isRewarded);
                        if (config.getStopOnNoReward() == 1 && !isRewarded) {
                            stopVPN();
                        }
                    }
                }).loadAd();
            } else {
                // On this path a null manager only closes the loading dialog and the VPN keeps
                // running.
                new InterstitialAdManager(HomeActivity.this, new AdEventListener() {
                    @Override
                    public void onInterstitialReady(InterstitialAdManager manager) {
                        closeLoading();
                        if (manager != null) {
                            new ExtendTimeDialog(context).show();
                        }
                    }
                }).loadAdIfNeeded();
            }
        }
    }

    /**
     * Unless autoNavigate suppresses it once, schedules the stats screen one second after the
     * disconnect.
     */
    @Override
    public void vpnDisConnected() {
        super.vpnDisConnected();
        refreshVpnState();
        if (!autoNavigate) {
            autoNavigate = true;
            return;
        }
        // Removing first leaves a single pending navigation when several disconnect callbacks
        // arrive within the second.
        handler.removeCallbacks(toNextInfo);
        handler.postDelayed(toNextInfo, 1000);
    }

    /**
     * The profile label keeps its previous text when no profile name is saved, and the two areas
     * are always shown opposite to each other.
     */
    private void refreshVpnState() {
        try {
            AppConfig config = ConfigStore.getConfig();
            if (!TextUtils.isEmpty(config.getProfileName())) {
                vpnProfile.setText(config.getProfileName());
            }
            findViewById(R.id.connected_area).setVisibility(isVPNRunning() ? View.VISIBLE : View.GONE);
            findViewById(R.id.un_connected_area).setVisibility(isVPNRunning() ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts connect attempts since the last reset; connectVpn increments it, tap_to_open and
     * fixed_tools reset it to 0, and the automatic connect in onConnect uses it without a reset.
     */
    int tapConnectCount = 0;

    // Loads the server list and connects to the first usable server; retries once if none answers.
    private void connectVpn(boolean withLoading, boolean autoStart) {
        // After a reset the first attempt makes this 1, so a null server triggers a retry; the
        // retry makes it 2, and a second null shows OkDialog instead of a third attempt.
        tapConnectCount++;
        if (withLoading)
            showLoading();
        try {
            ServerListLoader.loadServerList(context, (countryList) -> {
                        // A null or empty list closes loading and shows OkDialog straight away,
                        // without a retry.
                        if (countryList == null || countryList.isEmpty()) {
                            handler.post(() -> {
                                closeLoading();
                                new OkDialog(context).show();
                            });
                        } else {
                            // The preferred country comes from the loader; when it is empty or not
                            // a key of the map, the first key in the map's own key order is used.
                            String countryCode = ServerListLoader.getCountryCode();

                            List<ProxyInfo> childList = null;
                            if (!TextUtils.isEmpty(countryCode)) {
                                childList = countryList.get(countryCode);

                            }
                            if (childList == null) {
                                childList = countryList.get(new ArrayList<>(countryList.keySet()).get(0));
                            }
                            // deliverFirstServer hands back one server of the group, or null when
                            // none is usable; the retry or the dialog is posted to the handler.
                            ServerListLoader.deliverFirstServer(childList, deliverServer -> {
                                if (deliverServer == null) {
                                    handler.post(() -> {
                                        if (tapConnectCount < 2) {
                                            connectVpn(false, autoStart);
                                        } else {
                                            closeLoading();
                                            new OkDialog(context).show();
                                        }
                                    });
                                } else {
                                    // The server is saved and vpnStartPending is set before
                                    // startVPN, so vpnConnected runs the ad flow for this connect.
                                    NetUtils.saveServerConfig(deliverServer, false, autoStart);
                                    vpnStartPending = true;
                                    startVPN();
                                }
                            });
                        }
                    }
            );
        } catch (Exception e) {
            // A failure thrown by loadServerList itself ends in the same closed loading dialog and
            // OkDialog as an empty list.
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
        // The base class handles the click first; ids not matched below get no further handling
        // here.
        switch (v.getId()) {
            case R.id.menus:
                drawerLayout.open();
                break;
            case R.id.menu_setting:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, SettingsActivity.class));
                break;
            case R.id.menu_about:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, AboutActivity.class));
                break;
            case R.id.menu_feed_back:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, FeedbackActivity2.class));
                break;
            case R.id.menu_rate:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, FeedbackActivity.class));
                break;
            case R.id.menu_privacy:
                try {
                    startActivity(new Intent(context, PrivacyActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.menu_share:
                drawerLayout.closeDrawers();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Shares a text link built from the package name through the system chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                shareIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
                break;
            // Restarts the connection. autoNavigate is cleared so the stop does not open the stats
            // screen. One second later the counter is reset and connectVpn runs with autoStart
            // true but no second loading dialog, because the one shown here is still open.
            case R.id.fixed_tools:
                autoNavigate = false;
                showLoading();
                stopVPN();
                handler.postDelayed(() -> {
                    tapConnectCount = 0;
                    connectVpn(false, true);
                }, 1000);
                break;
            // Both the chooser button and the profile label open the server list screen.
            case R.id.choose_vpn:
            case R.id.vpn_profile:
                startActivity(new Intent(context, ServerListAltActivity.class));
                break;
            case R.id.tap_to_open:
                tapConnectCount = 0;
                connectVpn(true, true);
                break;
            case R.id.tap_to_stop:
                stopVPN();
                break;
            // The hour (3,600,000 ms) is added to the saved deadline as soon as an interstitial is
            // ready, before the TitleDialog that receives it is shown.
            case R.id.add_1_hour:
                showLoading();
                new InterstitialAdManager((Activity) context, false, true, new AdEventListener() {
                    @Override
                    public void onInterstitialReady(InterstitialAdManager manager) {
                        closeLoading();
                        if (manager != null) {
                            AppConfig config = ConfigStore.getConfig();
                            config.setIntervalMs(config.getIntervalMs() + 60 * 60 * 1000L);
                            ConfigStore.saveConfig(config);
                            new TitleDialog(context, manager, getString(R.string.time_added_title)).show();
                        }
                    }
                }).loadAdIfNeeded();
                break;
            // The two hours (7,200,000 ms) are added only when onAdDisplayed reports a reward; the
            // CountdownDialog receives the loaded ad.
            case R.id.add_2_hour:
                showLoading();
                new RewardedAdLoader((Activity) context, false, true, new AdEventListener() {
                    @Override
                    public void onRewardedAdReady(RewardedAdLoader rewardedAd) {
                        closeLoading();
                        if (rewardedAd != null)
                            new CountdownDialog(context, rewardedAd).show();
                    }

                    @Override
                    public void onAdDisplayed(RewardedAdLoader ad, boolean isRewarded) {
                        if (isRewarded) {
                            AppConfig config = ConfigStore.getConfig();
                            config.setIntervalMs(config.getIntervalMs() + 2 * 60 * 60 * 1000L);
                            ConfigStore.saveConfig(config);
                        }
                    }
                }).loadAd();
                break;
        }
    }
}
