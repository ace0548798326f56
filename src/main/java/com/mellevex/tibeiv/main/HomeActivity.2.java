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
import com.mellevex.tibeiv.lbof.InterstitialAdManager;
import com.mellevex.tibeiv.lbof.BannerAdView;
import com.mellevex.tibeiv.lbof.RewardedAdLoader;
import com.mellevex.tibeiv.model.ProxyInfo;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.dialog.ExtendTimeDialog;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.dialog.CountdownDialog;
import com.mellevex.tibeiv.dialog.TitleDialog;
import com.mellevex.tibeiv.support.ServerListLoader;
import com.mellevex.tibeiv.support.NetUtils;
import com.mellevex.tibeiv.support.ConfigStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Home screen. It shows the connection state, live upload and download charts and the remaining
 * time, and offers +1 and +2 hour buttons that move the stored deadline after an ad. Screen
 * updates arrive as "ssz" broadcasts.
 */
public class HomeActivity extends BaseVpnActivity {
    BannerAdView bannerAd;
    DrawerLayout drawerLayout;
    TextView vpn_profile;
    TextView leave_time;
    TextView net_speed;
    TextView add_1_hour_hint;
    TextView add_2_hour_hint;
    LineChart lineChartUp;
    LineChart lineChartDown;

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

        AppConfig sysConfig = ConfigStore.getConfig();
        // The +1 hour button is shown only when getMaxLoad() == 1.
        findViewById(R.id.add_1_hour).setVisibility(sysConfig.getMaxLoad() == 1 ? View.VISIBLE : View.GONE);

        // A failed registration is only logged. The time, speed and charts then never update.
        try {
            registerReceiver(timerReceiver, new IntentFilter("ssz"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it is shared by all instances. loadData sets it just before startVPN.
     * vpnConnected consumes it once, so only a connect started from here triggers the banner and
     * ad. Any other connect just closes loading.
     */
    public static boolean adFlag = false;


    /**
     * Points per chart. initLineChart seeds this many zeros so the line spans the full width from
     * the start.
     */
    final int maxLineChartSize = 40;

    /**
     * A bare chart with no axes, legend or touch, and a Y minimum of 0. It creates exactly one
     * data set, which setLineChartData fetches by index 0.
     */
    private final void initLineChart(LineChart lineChart) {
        try {
            lineChart.setBackgroundColor(Color.TRANSPARENT);
            lineChart.setPadding(0, 0, 0, 0);
            lineChart.getDescription().setEnabled(false);
            lineChart.setTouchEnabled(false);
            lineChart.setDrawGridBackground(false);
            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);
            lineChart.getXAxis().setDrawLabels(false);
            lineChart.getAxisLeft().setDrawLabels(false);
            lineChart.getAxisRight().setDrawLabels(false);
            lineChart.getLegend().setEnabled(false);
            lineChart.getAxisRight().setEnabled(false);
            lineChart.getAxisLeft().setEnabled(false);
            lineChart.getXAxis().setEnabled(false);
            lineChart.getAxisLeft().setAxisMinimum(0);

            List<Entry> values = new ArrayList<>();
            while (values.size() < maxLineChartSize) {
                values.add(new Entry(values.size(), 0));
            }
            LineDataSet dataSet = new LineDataSet(values, "");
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
            lineChart.setData(lineData);
            lineChart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    LinkedList<Long> upList = new LinkedList<>();
    LinkedList<Long> downList = new LinkedList<>();

    /**
     * Replaces data set 0's values in place. X is the list index, so the oldest sample sits at x =
     * 0. The data set, the data and the chart are each notified so the bounds are recomputed
     * before redraw. Errors are only logged.
     */
    private final void setLineChartData(LineChart lineChart, List<Long> data) {
        try {
            List<Entry> values = new ArrayList<>();
            int size = data.size();
            for (int i = 0; i < size; i++) {
                values.add(new Entry(i, data.get(i)));
            }

            LineDataSet dataSet = (LineDataSet) ((LineData) lineChart.getData()).getDataSetByIndex(0);
            dataSet.setValues(values);
            dataSet.notifyDataSetChanged();
            ((LineData) lineChart.getData()).notifyDataChanged();
            lineChart.notifyDataSetChanged();
            lineChart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Missing speed extras count as 0.
     */
    BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            try {
                AppConfig sysConfig = ConfigStore.getConfig();
                long now = System.currentTimeMillis();
                // getIntervalMs() holds an absolute epoch-millisecond deadline (see onConnect: now
                // + 5 min). The difference turns negative once the deadline has passed and is
                // formatted as it is.
                long leaveTime = sysConfig.getIntervalMs() - now;
                long upSpeed = intent.getLongExtra("eklla", 0);
                long downSpeed = intent.getLongExtra("olzwsi", 0);
                // Integer division by 1024, so 3000 becomes 2 and anything under 1024 plots as 0.
                // The speed text below uses the raw, undivided values.
                upList.addLast(upSpeed / 1024);
                downList.addLast(downSpeed / 1024);


                // Each broadcast adds one sample, so one removal keeps each list at
                // maxLineChartSize (40).
                if (upList.size() > maxLineChartSize) {
                    upList.removeFirst();
                }
                if (downList.size() > maxLineChartSize) {
                    downList.removeFirst();
                }
                // History keeps growing while paused, because the receiver stays registered until
                // onDestroy. Only the view updates are skipped.
                if (isOnPause) return;
                setLineChartData(lineChartUp, upList);
                setLineChartData(lineChartDown, downList);
                leave_time.setText(NetUtils.formatDuration(leaveTime));
                net_speed.setText(getString(R.string.res_teerdgzpj, NetUtils.formatSize(upSpeed), NetUtils.formatSize(downSpeed)));

                // Seconds left until the +1 hour button is enabled again
                long all = sysConfig.getEndTime();
                // Reads as getEndTime() minus the seconds since getStartTime(). For example, 600 -
                // 120 = 480 keeps the button disabled and shows "480". The value goes to 0 or
                // below when the wait is over.
                long used = (now - sysConfig.getStartTime()) / 1000;
                long time = all - used;
                // While getAddOneHourCount() is below 3, the wait is forced to 0. The button then
                // stays enabled and the hint stays hidden, whatever the times say.
                if (sysConfig.getAddOneHourCount() < 3) {
                    time = 0;
                }
                findViewById(R.id.add_1_hour).setEnabled(time <= 0);
                findViewById(R.id.add_1_hour_label).setEnabled(time <= 0);
                add_1_hour_hint.setText(String.valueOf(time));
                findViewById(R.id.add_1_hour_hint_root).setVisibility(time > 0 ? View.VISIBLE : View.GONE);

                // Seconds left until the +2 hours button is enabled again
                all = sysConfig.getUpdateTime();
                // Same calculation for +2 hours, using getUpdateTime() and getLastUpdateTime(). It
                // is gated by getAddTwoHourCount() below 3.
                used = (now - sysConfig.getLastUpdateTime()) / 1000;
                time = all - used;
                if (sysConfig.getAddTwoHourCount() < 3) {
                    time = 0;
                }
                findViewById(R.id.add_2_hour).setEnabled(time <= 0);
                findViewById(R.id.add_2_hour_label).setEnabled(time > 0 ? false : true);
                add_2_hour_hint.setText(String.valueOf(time));
                findViewById(R.id.add_2_hour_hint_root).setVisibility(time > 0 ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Bound only while resumed and released in onPause, so each resume binds again.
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
            // Cancels a pending NextInfoActivity launch queued by vpnDisConnected.
            handler.removeCallbacks(toNextInfo);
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
     * Limits the automatic connect in onConnect to the first call per activity instance.
     */
    boolean adFlagIn = true;

    @Override
    public void onConnect() {
        initUI();

        if (adFlagIn) {
            adFlagIn = false;
            AppConfig sysConfig = ConfigStore.getConfig();
            // Connects only when the VPN is not running and a profile name is stored. The deadline
            // is set to now + 300000 ms and saved before servers load. The load shows a loading
            // dialog and passes autoNav false.
            if (!isVPNRunning() && !TextUtils.isEmpty(sysConfig.getProfileName())) {
                sysConfig.setIntervalMs(System.currentTimeMillis() + 5 * 60 * 1000);
                ConfigStore.saveConfig(sysConfig);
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
        if (adFlag) {
            if (bannerAd != null) {
                bannerAd.loadBanner();
            }
            adFlag = false;
            AppConfig sysConfig = ConfigStore.getConfig();
            // getMinInterval() == 1 selects the rewarded path; any other value selects the
            // interstitial path.
            if (sysConfig.getMinInterval() == 1) {
                RewardedAdLoader rewardedAd = new RewardedAdLoader(this, new AdEventListener() {
                    @Override
                    public void onAdClicked(RewardedAdLoader insRewardedAd) {
                        super.onAdClicked(insRewardedAd);
                        closeLoading();
                        if (insRewardedAd != null) {
                            new ExtendTimeDialog(context).show();
                        } else if (sysConfig.getLoadCount() == 1) {
                            stopVPN();
                        }
                    }

                    @Override
                    public void onAdDisplayed(RewardedAdLoader insRewardedAd, boolean closeNeeded) {
                        super.onAdDisplayed(insRewardedAd, closeNeeded);
                        // When getLoadCount() == 1, a display reported without closeNeeded stops
                        // the VPN.
                        if (sysConfig.getLoadCount() == 1 && !closeNeeded) {
                            stopVPN();
                        }
                    }
                });
                rewardedAd.loadAd();
            } else {
                InterstitialAdManager interstitialAd = new InterstitialAdManager(this, new AdEventListener() {
                    @Override
                    public void onInterstitialReady(InterstitialAdManager interstitialAd) {
                        closeLoading();
                        if (interstitialAd != null) {
                            new ExtendTimeDialog(context).show();
                        }
                    }
                });
                interstitialAd.loadAdIfNeeded();
            }
        } else {
            closeLoading();
        }

    }

    @Override
    public void vpnDisConnected() {
        super.vpnDisConnected();
        initUI();
        // A false value skips exactly one disconnect and resets to true. fixed_tools uses this
        // while reconnecting.
        if (!showNextInfo) {
            showNextInfo = true;
            return;
        }
        // Removed first so that rapid disconnects give a single launch, 1 s after the last one.
        handler.removeCallbacks(toNextInfo);
        handler.postDelayed(toNextInfo, 1000);
    }

    /**
     * Static, so it is shared across instances.
     */
    public static boolean showNextInfo = true;

    private final Runnable toNextInfo = () -> startActivity(new Intent(context, NextInfoActivity.class));

    /**
     * Switches between the connected and unconnected areas. The profile text keeps its old value
     * when no name is stored.
     */
    private final void initUI() {
        try {
            AppConfig sysConfig = ConfigStore.getConfig();
            if (!TextUtils.isEmpty(sysConfig.getProfileName())) {
                vpn_profile.setText(sysConfig.getProfileName());
            }
            findViewById(R.id.connected_area).setVisibility(isVPNRunning() ? View.VISIBLE : View.GONE);
            findViewById(R.id.un_connected_area).setVisibility(isVPNRunning() ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts loadData attempts. Callers reset it to 0 before the first call, which allows one
     * automatic retry.
     */
    int tapConnectCount = 0;

    /**
     * The callbacks post UI work through handler. An empty or null map ends in the error dialog.
     */
    private final void loadData(boolean needLoading, boolean autoNav) {
        tapConnectCount++;
        if (needLoading) {
            showLoading();
        }
        try {
            ServerListLoader.loadServerList(context, new ServerListLoader.DataCallback() {
                @Override
                public void onLoaded(LinkedHashMap<String, List<ProxyInfo>> datas) {
                    if (datas == null || datas.isEmpty()) {
                        handler.post(() -> {
                            closeLoading();
                            new OkDialog(context).show();
                        });
                        return;
                    }
                    List<ProxyInfo> list = null;
                    String countryCode = ServerListLoader.getCountryCode();
                    if (!TextUtils.isEmpty(countryCode)) {
                        list = datas.get(countryCode);
                    }
                    if (list == null) {
                        // Falls back to the first country in the map's insertion order. The map is
                        // non-empty here, so index 0 exists.
                        list = datas.get(new ArrayList<>(datas.keySet()).get(0));
                    }
                    ServerListLoader.deliverFirstServer(list, new ServerListLoader.ServerCallback() {
                        @Override
                        public void onServer(ProxyInfo server) {
                            if (server == null) {
                                handler.post(() -> {
                                    // One retry without a second loading dialog. A second miss
                                    // closes loading and shows the error dialog.
                                    if (tapConnectCount < 2) {
                                        loadData(false, autoNav);
                                    } else {
                                        closeLoading();
                                        new OkDialog(context).show();
                                    }
                                });
                            } else {
                                NetUtils.saveServerConfig(server, false, autoNav);
                                // Set before startVPN so that vpnConnected handles the ad for this
                                // connection.
                                adFlag = true;
                                startVPN();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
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
        int id = v.getId();
        if (id == R.id.menus) {
            drawerLayout.open();
        } else if (id == R.id.menu_about) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(context, AboutActivity.class));
        } else if (id == R.id.menu_setting) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(context, SettingsActivity.class));
        } else if (id == R.id.menu_privacy) {
            try {
                startActivity(new Intent(context, PrivacyActivity.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.menu_feed_back) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(context, FeedbackActivity2.class));
        } else if (id == R.id.menu_rate) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(context, FeedbackActivity.class));
        } else if (id == R.id.vpn_profile || id == R.id.choose_vpn) {
            startActivity(new Intent(context, ServerListAltActivity.class));
        } else if (id == R.id.tap_to_open) {
            tapConnectCount = 0;
            loadData(true, true);
        } else if (id == R.id.tap_to_stop) {
            stopVPN();
        } else if (id == R.id.fixed_tools) {
            // showNextInfo is cleared so this stop does not open NextInfoActivity. After 1 s it
            // reconnects with a fresh attempt count and autoNav true.
            showNextInfo = false;
            showLoading();
            stopVPN();
            handler.postDelayed(() -> {
                tapConnectCount = 0;
                loadData(false, true);
            }, 1000);
        } else if (id == R.id.menu_share) {
            drawerLayout.closeDrawers();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            share.setType("text/plain");
            context.startActivity(Intent.createChooser(share, getString(R.string.res_ldwkwfd)));
        } else if (id == R.id.add_1_hour) {
            showLoading();

            InterstitialAdManager interstitialAd = new InterstitialAdManager((Activity) context, false, true, new AdEventListener() {
                @Override
                public void onInterstitialReady(InterstitialAdManager ad) {
                    closeLoading();
                    if (ad != null) {
                        AppConfig sysConfig = ConfigStore.getConfig();
                        // The deadline moves by 3600000 ms only when an ad object is delivered,
                        // and it is saved before the dialog shows.
                        sysConfig.setIntervalMs(sysConfig.getIntervalMs() + 60 * 60 * 1000);
                        ConfigStore.saveConfig(sysConfig);
                        new TitleDialog(context, ad, getString(R.string.res_szyr)).show();
                    }
                }
            });
            interstitialAd.loadAdIfNeeded();
        } else if (id == R.id.add_2_hour) {
            showLoading();
            new RewardedAdLoader((Activity) context, false, true, new AdEventListener() {
                @Override
                public void onAdClicked(RewardedAdLoader insRewardedAd) {
                    closeLoading();
                    if (insRewardedAd != null) {
                        new CountdownDialog(context, insRewardedAd).show();
                    }
                }

                @Override
                public void onAdDisplayed(RewardedAdLoader insRewardedAd, boolean closeNeeded) {
                    if (closeNeeded) {
                        AppConfig sysConfig = ConfigStore.getConfig();
                        // 7200000 ms is added only when the display callback reports closeNeeded.
                        sysConfig.setIntervalMs(sysConfig.getIntervalMs() + 2 * 60 * 60 * 1000);
                        ConfigStore.saveConfig(sysConfig);
                    }
                }
            }).loadAd();
        }
    }
}
