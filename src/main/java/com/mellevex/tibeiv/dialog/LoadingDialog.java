/*
 * Non-cancelable progress dialog with an optional hint, opened and closed through
 * BaseDialog.showLoading and dismissLoading.
 */
package com.mellevex.tibeiv.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellevex.tibeiv.R;

/**
 * 加载效果弹窗
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context) {
        // Without a hint argument, the loading_hint string is used.
        this(context, context.getString(R.string.loading_hint));
    }

    public LoadingDialog(Context context, String hintStr) {
        super(context);
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null, false);
        initWindow(context);
        setContentView(view);

        setCancelable(false);

        // A null or empty hint leaves the hint view as the layout defines it. Otherwise the view
        // is filled and made visible.
        if (!TextUtils.isEmpty(hintStr)) {
            TextView hintView = findViewById(R.id.hint);
            hintView.setText(hintStr);
            hintView.setVisibility(View.VISIBLE);
        }
    }
}
