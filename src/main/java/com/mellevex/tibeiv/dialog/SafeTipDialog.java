/*
 * Non-cancelable safety tip whose text is safe_tip_message filled in with the app name. Its got_it
 * button dismisses the dialog and then asks the interstitial manager to show its ad.
 */
package com.mellevex.tibeiv.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.lbof.InterstitialAdManager;

/**
 * 安全提示弹窗
 */
public class SafeTipDialog extends BaseDialog {

    InterstitialAdManager callback;
    TextView tipView;

    public SafeTipDialog(Context context, InterstitialAdManager cb) {
        super(context);
        setCancelable(false);
        this.callback = cb;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_safe_tip, null, false);
        initWindow(context);
        setContentView(view);
        tipView = findViewById(R.id.safe_tip);
        tipView.setText(context.getString(R.string.safe_tip_message, context.getString(R.string.app_name)));
        findViewById(R.id.got_it).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // The dialog dismisses before the ad is requested; with a null manager the button only
        // closes it.
        if (id == R.id.got_it) {
            dismiss();
            if (callback != null) {
                callback.showAd();
            }
        }
    }
}
