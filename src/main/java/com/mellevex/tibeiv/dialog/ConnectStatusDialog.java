/*
 * Shows a connection status tip. The constructor inflates the layout, sizes the window, installs
 * the content, wires got_it to dismiss, and then fills the safe_tip text from the connected flag.
 */
package com.mellevex.tibeiv.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.model.ProxyInfo;

/**
 * 连接状态提示弹窗
 */
public class ConnectStatusDialog extends BaseDialog {

    String message;

    ProxyInfo proxyInfo;


    public ConnectStatusDialog(Context context, String message, ProxyInfo info, boolean isConnected) {
        super(context);
        this.message = message;
        this.proxyInfo = info;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_connect_status, null, false);
        initWindow(context);
        setContentView(view);

        // findViewById searches the installed content, so these lookups must stay below
        // setContentView.
        findViewById(R.id.got_it).setOnClickListener(v -> dismiss());
        testconnect(isConnected);
    }

    private final void testconnect(boolean isConnected) {
        try {
            String s;
            // True selects connected_tip and false selects disconnected_tip. A missing view or
            // string is caught and printed rather than thrown.
            if (isConnected) {
                s = context.getString(R.string.connected_tip);
            } else {
                s = context.getString(R.string.disconnected_tip);
            }
            TextView tipView = findViewById(R.id.safe_tip);
            tipView.setText(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
