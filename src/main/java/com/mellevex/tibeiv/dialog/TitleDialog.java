/*
 * Non-cancelable dialog that shows a title supplied by the caller. Its got_it button asks the
 * interstitial manager to show an ad and then closes the dialog.
 */
package com.mellevex.tibeiv.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.lbof.InterstitialAdManager;

/**
 * 广告时间延长弹窗
 */
public class TitleDialog extends BaseDialog {

    TextView titleView;

    InterstitialAdManager callback;

    public TitleDialog(Context context, InterstitialAdManager cb, String title) {
        super(context);
        this.callback = cb;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_title, null, false);
        initWindow(context);
        setContentView(view);
        titleView = findViewById(R.id.add_time_title);
        // The text comes straight from the caller, and a null title shows as empty text.
        titleView.setText(title);
        findViewById(R.id.got_it).setOnClickListener(this);

        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Unlike SafeTipDialog, the ad is requested before dismissing. With no manager, the button
        // just closes the dialog.
        if (id == R.id.got_it) {
            if (callback != null) {
                callback.showAd();
            }
            dismiss();
        }
    }
}
