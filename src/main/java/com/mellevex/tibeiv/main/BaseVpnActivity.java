/*
 * Base activity for screens that control the VPN tunnel. It shows a single loading dialog, binds
 * to VpnTunnelService so isVPNRunning can query it, and turns two local broadcast actions into
 * overridable hooks. Starting the tunnel goes from startVPN through the system consent check to
 * onActivityResult, which starts the service and can then finish the screen. Subclasses override
 * onConnect, onDisConnect, vpnConnected, vpnDisConnected and onClick.
 */
package com.mellevex.tibeiv.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.dialog.LoadingDialog;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.proxy.VpnTunnelService;

public class BaseVpnActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int REQUEST_VPN = 1;
    protected final Handler handler = new Handler();
    protected boolean destroyed;
    protected boolean isOnPause;
    protected Context context;
    private LoadingDialog loadingDialog;
    /**
     * Any earlier dialog is dismissed first, so only the newest one stays referenced; failures
     * while creating or showing it are printed and ignored.
     */
    public final void showLoading() {
        closeLoading();
        try {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void closeLoading() {
        try {
            if (loadingDialog != null) loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        IntentFilter filter = new IntentFilter("cvtis");
        filter.addAction("z");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; the registration
        // is paired with the unregister in onDestroy.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private VpnTunnelService service;
    public void bindVPNService() {
        try {
            Intent intent = new Intent(this, VpnTunnelService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the service field stays
            // null until onServiceConnected fires.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unBindVPNService() {
        try {
            // unbindService throws if the connection was never bound; that exception is printed
            // and ignored.
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only when the service returns its own ServiceBinder from the same
            // process.
            VpnTunnelService.ServiceBinder binder = (VpnTunnelService.ServiceBinder) iBinder;
            service = binder.getService();
            onConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            onDisConnect();
        }
    };
    public void onConnect() {
    }

    public void onDisConnect() {
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            // Only the two registered actions reach a hook; any other action falls through.
            switch (action) {
                case "cvtis":
                    vpnConnected();
                    break;
                case "z":
                    vpnDisConnected();
                    break;
            }
        }
    };
    public void vpnConnected(){}
    public void vpnDisConnected(){}

    public void stopVPN() {
        try {
            VpnTunnelService.stop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startVPN(boolean isFinish) {
        // Stored before the consent dialog so that onActivityResult, which may run much later, can
        // still read it.
        this.isFinish = isFinish;
        AppConfig config = ConfigStore.getConfig();
        // A config with no profile name means there is nothing to connect to, so the call silently
        // does nothing.
        if (TextUtils.isEmpty(config.getProfileName())) return;
        try {
            // prepare returns null once the user has already granted VPN consent, so the result
            // handler is called directly with RESULT_OK.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, REQUEST_VPN);
            } else {
                // VPN permission already granted
                onActivityResult(REQUEST_VPN, Activity.RESULT_OK, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startVPN() {
        startVPN(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        View previous = findViewById(R.id.ic_previous);
        if (previous != null) {
            previous.setOnClickListener(v -> finish());
        }
    }
    public boolean isVPNRunning() {
        // False while unbound or before the connection callback has arrived.
        return service != null && service.isRunning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        unregisterReceiver(broadcastReceiver);
        closeLoading();
    }

    boolean isFinish;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A declined consent returns here, so the service is not started and the loading dialog is
        // closed.
        if (resultCode != RESULT_OK) {
            closeLoading();
            return;
        }
        if (requestCode == REQUEST_VPN) {
            VpnTunnelService.start(this);
        }
        // isFinish applies to any OK result. For example, startVPN(true) followed by an accepted
        // consent starts the service and then finishes the activity about 1000 ms later.
        if (isFinish) handler.postDelayed(() -> finish(), 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Subclasses can read isOnPause to tell whether the screen is in the foreground.
        isOnPause = true;
    }

    @Override
    public void onClick(View v) {

    }

}
