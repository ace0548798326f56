/*
 * Simple message dialog whose ok button dismisses it. Unlike most of its sibling dialogs, it never
 * calls setCancelable(false).
 */
package com.mellevex.tibeiv.dialog;

import android.content.Context;
import android.view.LayoutInflater;

import com.mellevex.tibeiv.R;

/**
 * 提示信息弹窗
 */
public class OkDialog extends BaseDialog {

    public OkDialog(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_ok, null);
        initWindow(context);
        setContentView(view);

        findViewById(R.id.ok_btn).setOnClickListener(v -> dismiss());
    }

}
