package com.mellevex.tibeiv.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

public class VpnTunnelService extends VpnService {
    public class ServiceBinder extends Binder {
        public VpnTunnelService getService() { return VpnTunnelService.this; }
    }
    public boolean isRunning() { return false; }
    public static void start(Context c) {}
    public static void stop(Context c) {}
}
