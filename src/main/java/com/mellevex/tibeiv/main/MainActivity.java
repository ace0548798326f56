/*
 * Main screen that starts and stops the VPN, counts down the session time, draws live upload and
 * download speed charts and extends the session through ads. A broadcast receiver registered in
 * onCreate feeds speed samples into two rolling 40-point lists, then refreshes the charts, the
 * countdown and the cooldowns of the two extend buttons. A connect runs connectVpn, then
 * ServerListLoader's group choice, then NetUtils.saveServerConfig, then startVPN; the static
 * pendingConnect flag tells vpnConnected to load the banner and an ad. The session end time is
 * AppConfig's getIntervalMs, saved through ConfigStore by the auto-connect and both extend
 * buttons. The service is bound in onResume and unbound in onPause, and a disconnect opens
 * StatsActivity one second later unless showInfoOnDisconnect was cleared.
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
import com.mellevex.tibeiv.model.AppConfig;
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

public class MainActivity extends BaseVpnActivity {
    BannerAdView bannerAd;//横幅广告
    DrawerLayout drawerLayout;
    TextView vpnProfileText;
    TextView leaveTimeText;
    TextView netSpeedText;

    /**
     * Limits the auto-connect in onConnect to the first call on this activity instance. It is
     * cleared before the other checks, so it stays off even when that first call connects nothing.
     */
    boolean firstConnect = true;

    LineChart uploadChart;
    LineChart downloadChart;
    /**
     * Chart width in samples: initLineChart seeds this many zero points, and the timer receiver
     * trims each speed list back to this size.
     */
    final int maxPoints = 40;
    /**
     * Rolling speed histories, oldest first, holding one value per broadcast: the received value
     * divided by 1024 with integer division. They keep filling while the activity is paused, so
     * the charts come back with recent history.
     */
    LinkedList<Long> uploadSpeeds = new LinkedList<Long>();
    LinkedList<Long> downloadSpeeds = new LinkedList<Long>();
    TextView add1HourHint;
    TextView add2HourHint;

    /**
     * Set by connectVpn just before startVPN and cleared in vpnConnected, so only a connect
     * started from this screen runs the banner and ad flow. Being static, it outlives a recreated
     * activity.
     */
    public static boolean pendingConnect;
    /**
     * Static flag. Cleared by fixed_tools so the disconnect caused by a reconnect skips
     * StatsActivity once; vpnDisConnected sets it back to true.
     */
    public static boolean showInfoOnDisconnect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_qotwie);

        bannerAd = findViewById(R.id.bannerAd);

        drawerLayout = findViewById(R.id.drawerLayout);
        vpnProfileText = findViewById(R.id.vpn_profile);
        leaveTimeText = findViewById(R.id.leave_time);
        netSpeedText = findViewById(R.id.net_speed);

        uploadChart = findViewById(R.id.lineChartUp);
        downloadChart = findViewById(R.id.lineChartDown);

        // Both charts must be set up before any broadcast arrives, because setLineChartData reuses
        // the data set created here and does not build one.
        initLineChart(uploadChart);
        initLineChart(downloadChart);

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

        AppConfig appConfig = ConfigStore.getConfig();
        // The 1-hour button is shown only when getAddHourEnabled() is 1.
        findViewById(R.id.add_1_hour).setVisibility(appConfig.getAddHourEnabled() == 1 ? View.VISIBLE : View.GONE);

        // The receiver drives every live update on this screen. A failed registration is only
        // logged, and the unregister in onDestroy is guarded for the same case.
        try {
            registerReceiver(timerReceiver, new IntentFilter("ssz"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles a chart as a bare white line with no axes, labels, legend or touch, and seeds it with
     * maxPoints zero entries so it starts as a flat line across its full width. setLineChartData
     * later fills the data set at index 0 created here. A failure is logged and leaves the chart
     * without data, and later updates to it then throw inside their own try block.
     */
    private void initLineChart(LineChart lineChart) {
        try {
            // 设置背景
            lineChart.setBackgroundColor(Color.TRANSPARENT);
            lineChart.setPadding(0, 0, 0, 0);

            // 禁用图表描述
            lineChart.getDescription().setEnabled(false);

            // 禁用用户交互
            lineChart.setTouchEnabled(false);
            lineChart.setDrawGridBackground(false);
            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);

            // 禁用坐标轴标签显示
            lineChart.getXAxis().setDrawLabels(false);
            lineChart.getAxisLeft().setDrawLabels(false);
            lineChart.getAxisRight().setDrawLabels(false);

            // 禁用图例
            lineChart.getLegend().setEnabled(false);

            // 禁用右侧Y轴
            lineChart.getAxisRight().setEnabled(false);
            // 禁用左侧Y轴和X轴,Y轴最小值为0
            lineChart.getAxisLeft().setEnabled(false);
            lineChart.getXAxis().setEnabled(false);
            // Fixing the minimum at 0 keeps a zero-speed line on the bottom edge.
            lineChart.getAxisLeft().setAxisMinimum(0f);

            List<Entry> seriesEntries = new ArrayList<>();
            // x runs from 0 to 39 for maxPoints 40, the same x values setLineChartData assigns.
            while (seriesEntries.size() < maxPoints) {
                seriesEntries.add(new Entry(seriesEntries.size(), 0));
            }

            LineDataSet series = new LineDataSet(seriesEntries, "");
            series.setColor(Color.WHITE);
            series.setCircleColor(Color.WHITE);
            series.setLineWidth(1f);
            series.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            series.setDrawCircles(false);
            series.setDrawCircleHole(false);
            series.setDrawValues(false);

            List<ILineDataSet> list = new ArrayList<>();
            list.add(series);
            LineData lineData = new LineData(list);
            lineChart.setData(lineData);

            lineChart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the values of the chart's first data set with recordList, using each element's list
     * position as x, so the newest sample sits at size-1. The three notify calls refresh the set,
     * the data and the chart bounds before the redraw. With 5 samples, the line covers x 0 to 4
     * until the list reaches maxPoints.
     */
    private void setLineChartData(final LineChart lineChart, final List<Long> recordList) {
        try {
            List<Entry> entryList = new ArrayList<>();
            int size = recordList.size();
            for (int i = 0; i < size; i++) {
                long net = recordList.get(i);
                entryList.add(new Entry(i, net));
            }
            LineData lineData = lineChart.getData();
            LineDataSet series = (LineDataSet) lineData.getDataSetByIndex(0);
            series.setValues(entryList);
            series.notifyDataSetChanged();
            lineData.notifyDataChanged();
            lineChart.notifyDataSetChanged();

            lineChart.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding follows visibility: each onResume binds the VPN service, and the matching onPause
     * unbinds it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindVPNService();//绑定VPN服务
    }

    @Override
    protected void onPause() {
        super.onPause();
        unBindVPNService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending posts (a StatsActivity launch, the fix-tools reconnect) so none runs after
        // this activity is destroyed.
        try {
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
     * On service connection, refreshes the UI. On the first call only, it auto-connects when no
     * VPN is running and a profile name is saved. Before connecting, it sets the session end time
     * to now plus 300000 ms (5 minutes) and saves it, so the timer countdown starts from there.
     */
    @Override
    public void onConnect() {
        updateConnectionUi();
        if (firstConnect) {
            firstConnect = false;
            AppConfig appConfig = ConfigStore.getConfig();
            if (!isVPNRunning() && !TextUtils.isEmpty(appConfig.getProfileName())) {
                appConfig.setIntervalMs(System.currentTimeMillis() + 300000L);
                ConfigStore.saveConfig(appConfig);
                connectVpn(true, false);
            }
        }
    }

    /**
     * Keeps the connected and disconnected areas in step with isVPNRunning() when the service
     * connection drops.
     */
    @Override
    public void onDisConnect() {
        updateConnectionUi();
    }

    /**
     * Runs when the tunnel comes up. Without pendingConnect, it only refreshes the UI and closes
     * the loading view. Otherwise it clears the flag and loads the banner. It then loads a
     * rewarded ad when getUseRewardedAd() is 1, or an interstitial for any other value, and shows
     * ExtendTimeDialog once a non-null ad is ready.
     */
    @Override
    public void vpnConnected() {
        updateConnectionUi();
        if (!pendingConnect) {
            closeLoading();
            return;
        }
        if (bannerAd != null) {
            bannerAd.loadBanner();
        }
        // Cleared before the ad loads, so a later vpnConnected for the same connect takes the
        // early-return path.
        pendingConnect = false;
        AppConfig appConfig = ConfigStore.getConfig();
        if (appConfig.getUseRewardedAd() == 1) {
            new RewardedAdLoader(this, new AdEventListener() {
                @Override
                public void onRewardedAdReady(RewardedAdLoader rewardedAd) {
                    super.onRewardedAdReady(rewardedAd);
                    closeLoading();
                    // A null ad means loading failed. closeLoading has already run, so the screen
                    // is not left behind the loading view.
                    if (rewardedAd != null) {
                        ExtendTimeDialog extendTimeDialog = new ExtendTimeDialog(context);
                        extendTimeDialog.show();
                    } else {
                        // With getStopOnNoReward() at 1, the VPN is kept only when the rewarded ad
                        // loads and its reward is earned. A missing ad or no reward stops it.
                        if (appConfig.getStopOnNoReward() == 1) {
                            stopVPN();
                        }
                    }
                }

                @Override
                public void onAdDisplayed(RewardedAdLoader rewardedAd, boolean rewarded) {
                    super.onAdDisplayed(rewardedAd, rewarded);
                    if (appConfig.getStopOnNoReward() == 1) {
                        if (!rewarded) {
                            stopVPN();
                        }
                    }
                }
            }).loadAd();
        } else {
            new InterstitialAdManager(this, new AdEventListener() {
                @Override
                public void onInterstitialReady(InterstitialAdManager interstitialAd) {
                    closeLoading();
                    // A null interstitial only closes the loading view, and the VPN stays up
                    // either way.
                    if (interstitialAd != null) {
                        ExtendTimeDialog extendTimeDialog = new ExtendTimeDialog(context);
                        extendTimeDialog.show();
                    }
                }
            }).loadAdIfNeeded();
        }
    }

    /**
     * Handles each timer broadcast. It appends both speed samples and trims the histories to
     * maxPoints. Unless the activity is paused, it then redraws the charts, the remaining time,
     * the speed text and both extend-button cooldowns. Any exception, including one from a missing
     * view, is caught and logged inside this broadcast.
     */
    BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AppConfig appConfig = ConfigStore.getConfig();

                long currentTime = System.currentTimeMillis();
                long endTime = appConfig.getIntervalMs();
                // Remaining session time in ms: an end time 300000 ms ahead gives 300000, which
                // NetUtils.formatDuration formats. It goes negative once the end time has passed,
                // and nothing here clamps it.
                long leaveTime = endTime - currentTime;

                // A missing extra defaults to 0, which still adds a zero sample to that history.
                long uploadSpeed = intent.getLongExtra("eklla", 0);
                long downloadSpeed = intent.getLongExtra("olzwsi", 0);

                uploadSpeeds.addLast(uploadSpeed / 1024);
                downloadSpeeds.addLast(downloadSpeed / 1024);
                int speedRecordCount = maxPoints;
                // Each broadcast adds one element, so a single removeFirst keeps the size at
                // maxPoints: the 41st sample pushes out the first.
                if (uploadSpeeds.size() > speedRecordCount) {
                    uploadSpeeds.removeFirst();
                }
                if (downloadSpeeds.size() > speedRecordCount) {
                    downloadSpeeds.removeFirst();
                }

                // Returning here after the lists are updated keeps history collecting while paused
                // but skips all view work.
                if (isOnPause) return;

                setLineChartData(uploadChart, uploadSpeeds);
                setLineChartData(downloadChart, downloadSpeeds);

                leaveTimeText.setText(NetUtils.formatDuration(leaveTime));
                netSpeedText.setText(getString(R.string.res_teerdgzpj, NetUtils.formatSize(uploadSpeed), NetUtils.formatSize(downloadSpeed)));

                // 加时按钮剩余的冷却秒数,次数不足3次时不冷却
                long hourLeave1 = appConfig.getAddOneHourCooldown() - ((currentTime - appConfig.getAddOneHourTime()) / 1000);
                if (appConfig.getShowCount() < 3) hourLeave1 = 0;
                // Worked example: a cooldown of 600 s and a press 120000 ms ago give 600 - 120 =
                // 480. The button and its label are then disabled and the hint shows 480. At 0 or
                // below, the hint row is hidden.
                findViewById(R.id.add_1_hour).setEnabled(hourLeave1 <= 0);
                findViewById(R.id.add_1_hour_label).setEnabled(hourLeave1 <= 0);
                add1HourHint.setText(String.valueOf(hourLeave1));
                findViewById(R.id.add_1_hour_hint_root).setVisibility(hourLeave1 <= 0 ? View.GONE : View.VISIBLE);

                // Same calculation for the 2-hour button, but it uses getAddTwoHourCooldown() and
                // measures from getLastShowTime().
                long hourLeave2 = appConfig.getAddTwoHourCooldown() - ((currentTime - appConfig.getLastShowTime()) / 1000);
                if (appConfig.getShowCount() < 3) hourLeave2 = 0;
                findViewById(R.id.add_2_hour).setEnabled(hourLeave2 <= 0);
                findViewById(R.id.add_2_hour_label).setEnabled(hourLeave2 <= 0);
                add2HourHint.setText(String.valueOf(hourLeave2));
                findViewById(R.id.add_2_hour_hint_root).setVisibility(hourLeave2 <= 0 ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void vpnDisConnected() {
        super.vpnDisConnected();
        updateConnectionUi();
        if (!showInfoOnDisconnect) {
            showInfoOnDisconnect = true;
            return;
        }
        // Removing before posting means that several disconnects within 1000 ms open StatsActivity
        // only once.
        handler.removeCallbacks(toNextInfo);
        handler.postDelayed(toNextInfo, 1000);
    }

    /**
     * Posted by vpnDisConnected. onDestroy removes it if it is still pending.
     */
    private final Runnable toNextInfo = () -> {
        Intent intent = new Intent(context, StatsActivity.class);
        startActivity(intent);
    };

    /**
     * Shows the saved profile name only when it is non-empty and otherwise leaves the current
     * text. Shows exactly one of the connected and disconnected areas, based on isVPNRunning().
     */
    private void updateConnectionUi() {
        try {
            AppConfig appConfig = ConfigStore.getConfig();
            if (!TextUtils.isEmpty(appConfig.getProfileName())) {
                vpnProfileText.setText(appConfig.getProfileName());
            }
            findViewById(R.id.connected_area).setVisibility(isVPNRunning() ? View.VISIBLE : View.GONE);
            findViewById(R.id.un_connected_area).setVisibility(isVPNRunning() ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts connectVpn attempts. The tap-to-open and fixed-tools handlers reset it to 0, so a
     * missing server there allows one automatic retry before the error dialog.
     */
    int tapConnectCount = 0;

    /**
     * Loads the server list, picks a group, takes its first deliverable server, saves it with
     * NetUtils.saveServerConfig and starts the VPN. isRecommend only decides whether the loading
     * view is shown here. must is passed through to saveServerConfig and to the retry. Each error
     * path closes the loading view and shows OkDialog through the handler.
     */
    private void connectVpn(boolean isRecommend, boolean must) {
        tapConnectCount++;
        if (isRecommend) {
            showLoading();
        }
        try {
            ServerListLoader.loadServerList(context, groupMap -> {
                // A null or empty map has no server to pick, so the attempt ends with the error
                // dialog.
                if (groupMap == null || groupMap.isEmpty()) {
                    handler.post(() -> {
                        closeLoading();
                        new OkDialog(context).show();
                    });
                    return;
                }

                String countryCode = ServerListLoader.getCountryCode();
                List servers = null;
                if (!TextUtils.isEmpty(countryCode)) {
                    servers = groupMap.get(countryCode);
                }
                // Falls back to the first key in groupMap's key-set order when no country code is
                // known or no group exists for it.
                if (servers == null) {
                    servers = groupMap.get(new ArrayList<>(groupMap.keySet()).get(0));
                }

                ServerListLoader.deliverFirstServer(servers, info -> {
                    if (info == null) {
                        handler.post(() -> {
                            // After a reset, tapConnectCount is 1 following the first attempt, so
                            // one retry runs with isRecommend false because the loading view is
                            // already up. After the retry it is 2, and the error dialog shows.
                            if (tapConnectCount < 2) {
                                connectVpn(false, must);
                            } else {
                                closeLoading();
                                new OkDialog(context).show();
                            }
                        });
                        return;
                    }
                    NetUtils.saveServerConfig(info, false, must);
                    pendingConnect = true;
                    startVPN();
                });
            });
        } catch (Exception e) {
            e.printStackTrace();

            // An exception thrown directly by loadServerList gets the same error dialog as an
            // empty list.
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
        if (id == R.id.tap_to_stop) {
            stopVPN();
        } else if (id == R.id.tap_to_open) {
            tapConnectCount = 0;
            connectVpn(true, true);
        } else if (id == R.id.choose_vpn || id == R.id.vpn_profile) {
            Intent intent = new Intent(context, ServerListAltActivity.class);
            startActivity(intent);
        } else if (id == R.id.menus) {
            drawerLayout.open();
        } else if (id == R.id.menu_setting) {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(context, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_privacy) {
            try {
                Intent intent = new Intent(context, PrivacyActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.menu_rate) {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(context, FeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_about) {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(context, AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_feed_back) {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(context, FeedbackActivity2.class);
            startActivity(intent);
        } else if (id == R.id.menu_share) {
            drawerLayout.closeDrawers();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, getString(R.string.res_ldwkwfd)));
        } else if (id == R.id.add_1_hour) {
            showLoading();
            // The hour is added as soon as a non-null interstitial is ready, before TitleDialog
            // shows it, so it does not depend on the ad being watched. A null ad adds nothing.
            new InterstitialAdManager((Activity) context, false, true, new AdEventListener() {
                @Override
                public void onInterstitialReady(InterstitialAdManager interstitialAd) {
                    closeLoading();
                    if (interstitialAd != null) {
                        AppConfig appConfig = ConfigStore.getConfig();
                        // Adds 3600000 ms (1 hour): an end time 300000 ms away becomes 3900000 ms
                        // away.
                        appConfig.setIntervalMs(appConfig.getIntervalMs() + 3600000L);
                        ConfigStore.saveConfig(appConfig);
                        new TitleDialog(context, interstitialAd, getString(R.string.res_szyr)).show();
                    }
                }
            }).loadAdIfNeeded();
        } else if (id == R.id.add_2_hour) {
            showLoading();
            new RewardedAdLoader((Activity) context, false, true, new AdEventListener() {
                @Override
                public void onRewardedAdReady(RewardedAdLoader rewardedAd) {
                    closeLoading();
                    if (rewardedAd != null) {
                        CountdownDialog countdownDialog = new CountdownDialog(context, rewardedAd);
                        countdownDialog.show();
                    }
                }

                @Override
                public void onAdDisplayed(RewardedAdLoader rewardedAd, boolean rewarded) {
                    // Unlike the 1-hour button, the 7200000 ms (2 hours) are added only here, when
                    // rewarded is true. A null ad or an unrewarded display leaves the end time
                    // unchanged.
                    if (rewarded) {
                        AppConfig appConfig = ConfigStore.getConfig();
                        appConfig.setIntervalMs(appConfig.getIntervalMs() + 7200000L);
                        ConfigStore.saveConfig(appConfig);
                    }
                }
            }).loadAd();
        } else if (id == R.id.fixed_tools) {
            // Reconnects without showing StatsActivity. The 1000 ms delay gives stopVPN time before
            // connectVpn, and the loading view shown here stays up through it.
            showInfoOnDisconnect = false;
            showLoading();
            stopVPN();
            handler.postDelayed(() -> {
                tapConnectCount = 0;
                connectVpn(false, true);
            }, 1000);
        }
    }

}
