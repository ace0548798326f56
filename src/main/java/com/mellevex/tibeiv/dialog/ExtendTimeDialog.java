/*
 * Offers extra time in exchange for a rewarded ad. Choosing get_1_hour closes this dialog, shows a
 * loading dialog and starts loading the ad. When the ad is ready, the loading dialog closes and a
 * CountdownDialog offers to show it; when the ad is displayed, the stored end time is pushed back
 * and saved. get_later simply dismisses.
 */
package com.mellevex.tibeiv.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.lbof.AdEventListener;
import com.mellevex.tibeiv.lbof.RewardedAdLoader;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;

/**
 * 广告时间延长弹窗
 */
public class ExtendTimeDialog extends BaseDialog {

    public ExtendTimeDialog(Context context) {
        super(context);

        setCancelable(false);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_extend_time, null, false);
        initWindow(context);
        setContentView(view);
        findViewById(R.id.get_later).setOnClickListener(this);
        findViewById(R.id.get_1_hour).setOnClickListener(this);

        AppConfig config = ConfigStore.getConfig();
        // The add-one-hour hint is shown only when addHourEnabled is exactly 1.
        findViewById(R.id.add_1_hour).setVisibility(config.getAddHourEnabled() == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.get_1_hour:
                dismiss();
                showLoading();
                // The context is cast to Activity, so this dialog has to be created from an
                // Activity.
                RewardedAdLoader rewardedAdLoader = new RewardedAdLoader((Activity) context, false, new AdEventListener() {

                    @Override
                    public void onRewardedAdReady(RewardedAdLoader rewardedAdLoader) {
                        super.onRewardedAdReady(rewardedAdLoader);
                        dismissLoading();
                        // The ready loader is handed to CountdownDialog, whose got_it button calls
                        // its show().
                        if (rewardedAdLoader != null) {
                            new CountdownDialog(context, rewardedAdLoader).show();
                        }
                    }

                    @Override
                    public void onAdDisplayed(RewardedAdLoader rewardedAdLoader, boolean displayed) {
                        super.onAdDisplayed(rewardedAdLoader, displayed);
                        AppConfig config = ConfigStore.getConfig();
                        // Adds two hours (7,200,000 ms) to the stored end time whatever the
                        // displayed flag says. For example, an end time of 1,000,000 becomes
                        // 8,200,000.
                        config.setIntervalMs(config.getIntervalMs() + 2 * 3600_000L);
                        ConfigStore.saveConfig(config);
                    }
                });
                // Loading starts only after this dialog has closed and the loading dialog is up,
                // so the spinner covers the wait.
                rewardedAdLoader.loadAd();
                break;

            case R.id.get_later:
                dismiss();
                break;

            default:
                break;
        }
    }
}
