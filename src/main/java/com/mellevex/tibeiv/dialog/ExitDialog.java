/*
 * Confirms leaving the app. The ok button of this non-cancelable dialog dismisses it and finishes
 * the Activity that created it.
 */
package com.mellevex.tibeiv.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.mellevex.tibeiv.R;

/**
 * 退出提醒弹窗
 */
public class ExitDialog extends BaseDialog {

    public ExitDialog(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_exit, null);
        initWindow(context);
        setContentView(view);

        setCancelable(false);

        findViewById(R.id.ok_btn).setOnClickListener(v -> {
            // The cast throws if the context is not an Activity. That exception is caught and
            // printed after the dialog has already been dismissed.
            try {
                dismiss();
                ((Activity) context).finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
