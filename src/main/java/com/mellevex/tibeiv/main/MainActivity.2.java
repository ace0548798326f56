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

import androidx.core.content.ContextCompat;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Main screen. It shows live speed charts and the time left, offers ads that extend the session,
 * and starts or stops the VPN with a server chosen from the loaded list.
 */
public class MainActivity extends BaseVpnActivity {
    /**
     * These are static, so they outlive this instance. adFlag is set only after a successful
     * loadData and is consumed by the next vpnConnected. showNextInfo suppresses exactly one
     * NextInfo navigation.
     */
    public static boolean adFlag = false, showNextInfo = true;
    boolean adFlagIn = true;
    TextView net_speed;
    TextView leave_time;
    TextView vpn_profile;
    TextView add_1_hour_hint;
    TextView add_2_hour_hint;
    LineChart lineChartDown;
    LineChart lineChartUp;
    BannerAdView bannerAd;
    DrawerLayout drawerLayout;
    /**
     * Rolling windows of the last maxLineChartSize samples, in KB. Each list trims on its own, so
     * the two lists always hold at most 40 entries.
     */
    LinkedList<Long> upList = new LinkedList<>();
    LinkedList<Long> downList = new LinkedList<>();
    final int maxLineChartSize = 40;
    /**
     * Receives the periodic tick broadcast that carries the up and down speed in bytes.
     */
    BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            try {
                AppConfig config = ConfigStore.getConfig();
                long now = System.currentTimeMillis();
                // getIntervalMs holds an absolute deadline in epoch milliseconds, so the
                // difference is the remaining session time. It goes negative once the deadline has
                // passed.
                long leftTime = config.getIntervalMs() - now;
                long upSpeed = intent.getLongExtra("eklla", 0);
                long downSpeed = intent.getLongExtra("olzwsi", 0);
                // Integer division to KB, so 1536 bytes plots as 1 and anything under 1024 plots
                // as 0.
                upList.addLast(upSpeed / 1024);
                downList.addLast(downSpeed / 1024);
                if (upList.size() > maxLineChartSize) {
                    upList.removeFirst();
                }
                if (downList.size() > maxLineChartSize) {
                    downList.removeFirst();
                }
                // The history is still recorded while paused, so the charts resume with the
                // samples taken while the screen was away. Only the view updates are skipped.
                if (isOnPause) return;
                setLineChartData(lineChartUp, upList);
                setLineChartData(lineChartDown, downList);
                leave_time.setText(NetUtils.formatDuration(leftTime));
                net_speed.setText(getString(R.string.res_teerdgzpj, NetUtils.formatSize(upSpeed), NetUtils.formatSize(downSpeed)));
                // seconds left before the +1 hour button can be used again
                long elapsed1 = (now - config.getStartTime()) / 1000;
                // Example: getEndTime() is 600 and the start was 450 s ago, so the hint shows 150
                // and the button stays disabled until the result reaches 0 or below.
                long wait1 = config.getEndTime() - elapsed1;
                // Below three uses there is no wait at all.
                if (config.getAdd1Count() < 3) wait1 = 0;
                findViewById(R.id.add_1_hour).setEnabled(wait1 <= 0);
                findViewById(R.id.add_1_hour_label).setEnabled(wait1 <= 0);
                add_1_hour_hint.setText(String.valueOf(wait1));
                findViewById(R.id.add_1_hour_hint_root).setVisibility(wait1 > 0 ? View.VISIBLE : View.GONE);
                // seconds left before the +2 hour button can be used again
                long elapsed2 = (now - config.getStartTime2()) / 1000;
                // Same rule as the +1 hour button, using the second start time and
                // getUpdateTime().
                long wait2 = config.getUpdateTime() - elapsed2;
                if (config.getAdd2Count() < 3) wait2 = 0;
                findViewById(R.id.add_2_hour).setEnabled(wait2 <= 0);
                findViewById(R.id.add_2_hour_label).setEnabled(wait2 <= 0);
                add_2_hour_hint.setText(String.valueOf(wait2));
                findViewById(R.id.add_2_hour_hint_root).setVisibility(wait2 > 0 ? View.VISIBLE : View.GONE);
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
        vpn_profile = findViewById(R.id.vpn_profile);
        leave_time = findViewById(R.id.leave_time);
        net_speed = findViewById(R.id.net_speed);
        lineChartUp = findViewById(R.id.lineChartUp);
        lineChartDown = findViewById(R.id.lineChartDown);
        initLineChart(lineChartUp);
        initLineChart(lineChartDown);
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
        add_1_hour_hint = findViewById(R.id.add_1_hour_hint);
        add_2_hour_hint = findViewById(R.id.add_2_hour_hint);
        AppConfig config = ConfigStore.getConfig();
        // The +1 hour button exists only when getMaxLoad() is 1.
        findViewById(R.id.add_1_hour).setVisibility(config.getMaxLoad() == 1 ? View.VISIBLE : View.GONE);
        try {
            // Not exported, so only broadcasts from this app reach the tick receiver. A failed
            // registration is swallowed, which onDestroy has to tolerate.
            ContextCompat.registerReceiver(this, timerReceiver, new IntentFilter("ssz"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds 40 zero points so the chart always has a data set at index 0. setLineChartData casts
     * and reuses that set rather than creating one.
     */
    private final void initLineChart(LineChart chart) {
        try {
            chart.setBackgroundColor(0);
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
            // The Y axis starts at 0 so an idle line sits on the bottom edge instead of being
            // autoscaled into the middle.
            chart.getAxisLeft().setAxisMinimum(0f);
            List<Entry> entries = new ArrayList<>();
            while (entries.size() < maxLineChartSize) {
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
     * Replaces the values of the existing data set. The data set, the chart data and the chart
     * each need the change notification before the redraw.
     */
    private final void setLineChartData(LineChart chart, List<Long> datas) {
        try {
            List<Entry> entries = new ArrayList<>();
            for (int i = 0, size = datas.size(); i < size; i++) {
                entries.add(new Entry(i, datas.get(i)));
            }
            LineDataSet dataSet = (LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(0);
            dataSet.setValues(entries);
            dataSet.notifyDataSetChanged();
            ((LineData) chart.getData()).notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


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
            // Drops a pending NextInfo launch so it cannot start an activity after this one is
            // gone.
            handler.removeCallbacks(toNextInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Wrapped because onCreate may have failed to register the receiver, and unregistering
            // an unknown receiver throws.
            unregisterReceiver(timerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnect() {
        initUI();
        // Runs only on the first service bind of this instance. It auto-connects when a profile
        // exists and nothing is running.
        if (adFlagIn) {
            adFlagIn = false;
            AppConfig config = ConfigStore.getConfig();
            if (!isVPNRunning() && !TextUtils.isEmpty(config.getProfileName())) {
                // Grants an initial 5-minute window, that is now + 300,000 ms.
                config.setIntervalMs(System.currentTimeMillis() + 5 * 60 * 1000);
                ConfigStore.save(config);
                loadData(true, false);
            }
        }
    }

    @Override
    public void onDisConnect() {
        initUI();
    }

    @Override
    public void vpnConnected() {
        initUI();
        // Connections not started by loadData only clear the loading dialog and show no ad.
        if (!adFlag) {
            closeLoading();
            return;
        }
        if (bannerAd != null) {
            bannerAd.loadBanner();
        }
        // Cleared before the ad loads, so a repeated connect broadcast cannot trigger a second ad.
        adFlag = false;
        AppConfig sysConfig = ConfigStore.getConfig();
        // getMinInterval() == 1 selects a rewarded ad; any other value selects an interstitial.
        if (sysConfig.getMinInterval() == 1) {
            RewardedAdLoader rewardedAdLoader = new RewardedAdLoader(this, new AdEventListener() {
                @Override
                public void onAdClicked(RewardedAdLoader act) {
                    super.onAdClicked(act);
                    closeLoading();
                    if (act != null) {
                        new ExtendTimeDialog(context).show();
                    } else if (sysConfig.getLoadCount() == 1) {
                        stopVPN();
                    }
                }

                @Override
                public void onAdDisplayed(RewardedAdLoader act, boolean rewarded) {
                    super.onAdDisplayed(act, rewarded);
                    // With getLoadCount() == 1, the VPN is kept only when the reward was earned.
                    if (sysConfig.getLoadCount() == 1 && !rewarded) stopVPN();
                }
            });
            rewardedAdLoader.loadAd();
        } else {
            InterstitialAdManager interstitialAdManager = new InterstitialAdManager(this, new AdEventListener() {
                @Override
                public void onInterstitialReady(InterstitialAdManager act) {
                    closeLoading();
                    if (act != null) {
                        new ExtendTimeDialog(context).show();
                    }
                }
            });
            interstitialAdManager.loadAdIfNeeded();
        }
    }

    @Override
    public void vpnDisConnected() {
        super.vpnDisConnected();
        initUI();
        // The flag is reset here, so it skips only this one disconnect.
        if (!showNextInfo) {
            showNextInfo = true;
            return;
        }
        // Removing first ensures that repeated disconnect broadcasts within the 1 s delay open
        // NextInfo only once.
        handler.removeCallbacks(toNextInfo);
        handler.postDelayed(toNextInfo, 1000);
    }

    private final void initUI() {
        try {
            AppConfig config = ConfigStore.getConfig();
            if (!TextUtils.isEmpty(config.getProfileName())) {
                vpn_profile.setText(config.getProfileName());
            }
            findViewById(R.id.connected_area).setVisibility(isVPNRunning() ? View.VISIBLE : View.GONE);
            findViewById(R.id.un_connected_area).setVisibility(isVPNRunning() ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int tapConnectCount = 0;

    /**
     * tapConnectCount counts calls since the caller reset it to 0. A value of 1 allows one silent
     * retry; at 2 the error dialog is shown.
     */
    private final void loadData(boolean isLoading, boolean isShowNextInfo) {
        tapConnectCount++;
        if (isLoading) showLoading();
        try {
            ServerListLoader.loadServerList(context, map -> {
                if (map == null || map.isEmpty()) {
                    // Dialogs go through the handler, which was created with the activity,
                    // whichever thread the loader calls back on.
                    handler.post(() -> {
                        closeLoading();
                        new OkDialog(context).show();
                    });
                    return;
                }
                String countryCode = ServerListLoader.getCountryCode();
                List<ProxyInfo> servers = null;
                if (!TextUtils.isEmpty(countryCode)) servers = map.get(countryCode);
                // Without a list for the detected country, the first key in the map's own key
                // order is used. The map is known to be non-empty at this point.
                if (servers == null) servers = map.get(new ArrayList<>(map.keySet()).get(0));
                ServerListLoader.deliverFirstServer(servers, proxyInfo -> {
                    if (proxyInfo == null) {
                        handler.post(() -> {
                            // retry once without showing the loading dialog again
                            if (tapConnectCount < 2) {
                                loadData(false, isShowNextInfo);
                                return;
                            }
                            closeLoading();
                            new OkDialog(context).show();
                        });
                        return;
                    }
                    NetUtils.saveServerConfig(proxyInfo, false, isShowNextInfo);
                    // Tells vpnConnected that this connection came from a user load and should
                    // show an ad.
                    adFlag = true;
                    startVPN();
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(() -> {
                closeLoading();
                new OkDialog(context).show();
            });
        }
    }

    private final Runnable toNextInfo = () -> startActivity(new Intent(context, NextInfoActivity.class));

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tap_to_open:
                // Reset so this tap gets its own retry.
                tapConnectCount = 0;
                loadData(true, true);
                break;
            case R.id.tap_to_stop:
                stopVPN();
                break;
            case R.id.fixed_tools:
                // The stop below fires a disconnect. This flag keeps it from opening NextInfo,
                // because a reconnect follows.
                showNextInfo = false;
                showLoading();
                stopVPN();
                // The 1 s delay gives the stop time to take effect before a new server is loaded.
                // The loading dialog shown above stays up, so none is shown again.
                handler.postDelayed(() -> {
                    tapConnectCount = 0;
                    loadData(false, true);
                }, 1000);
                break;
            case R.id.add_1_hour:
                showLoading();
                InterstitialAdManager interstitialAdManager = new InterstitialAdManager((Activity) context, false, true, new AdEventListener() {
                    @Override
                    public void onInterstitialReady(InterstitialAdManager interstitialAdManager) {
                        closeLoading();
                        if (interstitialAdManager != null) {
                            AppConfig config = ConfigStore.getConfig();
                            // Extends the deadline by 3,600,000 ms as soon as the interstitial is
                            // ready.
                            config.setIntervalMs(config.getIntervalMs() + 60 * 60 * 1000);
                            ConfigStore.save(config);
                            new TitleDialog(context, interstitialAdManager, getString(R.string.res_szyr)).show();
                        }
                    }
                });
                interstitialAdManager.loadAdIfNeeded();
                break;
            case R.id.add_2_hour:
                showLoading();
                RewardedAdLoader rewardedAdLoader = new RewardedAdLoader((Activity) context, false, true, new AdEventListener() {
                    @Override
                    public void onAdClicked(RewardedAdLoader rewardedAdLoader) {
                        closeLoading();
                        if (rewardedAdLoader != null) {
                            new CountdownDialog(context, rewardedAdLoader).show();
                        }
                    }

                    @Override
                    public void onAdDisplayed(RewardedAdLoader rewardedAdLoader, boolean rewarded) {
                        // The 7,200,000 ms extension is granted only when the rewarded ad reports
                        // a reward.
                        if (rewarded) {
                            AppConfig config = ConfigStore.getConfig();
                            config.setIntervalMs(config.getIntervalMs() + 120 * 60 * 1000);
                            ConfigStore.save(config);
                        }
                    }
                });
                rewardedAdLoader.loadAd();
                break;
            case R.id.menu_feed_back:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, FeedbackActivity2.class));
                break;
            case R.id.menu_about:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, AboutActivity.class));
                break;
            case R.id.choose_vpn:
            case R.id.vpn_profile:
                startActivity(new Intent(context, ServerListAltActivity.class));
                break;
            case R.id.menus:
                drawerLayout.open();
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
            case R.id.menu_setting:
                drawerLayout.closeDrawers();
                startActivity(new Intent(context, SettingsActivity.class));
                break;
            case R.id.menu_share:
                drawerLayout.closeDrawers();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                intent.setType("text/plain");
                context.startActivity(Intent.createChooser(intent, getString(R.string.res_ldwkwfd)));
                break;
        }
    }
}
