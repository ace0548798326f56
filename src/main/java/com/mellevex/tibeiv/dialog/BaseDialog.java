/*
 * Provides the common base for the app's dialogs. It keeps the creating Context and screen
 * metrics, applies one stored set of layout parameters to each content view, refuses to show
 * unless the context is a live Activity, and manages a single loading dialog. Subclasses inflate a
 * layout, call initWindow and then setContentView. That order makes the full-screen width set in
 * initWindow carry into the content view's parameters.
 */
package com.mellevex.tibeiv.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.mellevex.tibeiv.R;

public class BaseDialog extends Dialog implements View.OnClickListener {
    protected Context context;

    protected DisplayMetrics displayMetrics;

    /**
     * These defaults apply only if a subclass calls setContentView without first calling
     * initWindow, which replaces this object with the window's attributes.
     */
    protected ViewGroup.LayoutParams layoutParams =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    LoadingDialog loadingDialog;

    public View view;

    public BaseDialog(Context context) {
        this(context, R.style.BaseDialogTheme);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void setContentView(View view) {
        // Any parameters the view already carries are ignored; the shared layoutParams are passed
        // every time.
        super.setContentView(view, layoutParams);
    }

    protected final void dismissLoading() {
        try {

            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void showLoading() {
        // Any earlier loading dialog is closed first, so the field refers only to the newest one.
        // Failures in creating or showing it are printed and swallowed.
        dismissLoading();

        try {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        // The dialog shows only when the context is an Activity that is not finishing. Any other
        // context makes show() do nothing, silently.
        if (context != null) {
            if(context instanceof Activity) {
                if(!((Activity) context).isFinishing()) {
                    super.show();
                }
            }
        }
    }

    protected void initWindow(Context context) {
        layoutParams = getWindow().getAttributes();
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // The width becomes the full screen width in pixels, for example 1080 on a display 1080
        // pixels wide.
        layoutParams.width =  displayMetrics.widthPixels;
    }
}
