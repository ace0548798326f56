/*
 * Extends Robolectric's VpnService shadow with protect(DatagramSocket), which always reports
 * success, so code that protects its UDP sockets carries on as it would on a device.
 */
package com.mellevex.tibeiv.proxy;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Robolectric's ShadowVpnService with protect(DatagramSocket) too, which otherwise needs the device
 * (protect(Socket) is already covered).
 */
@Implements(VpnService.class)
public class ShadowTunnelVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // The socket itself is left untouched; only the true result is given back.
        return true;
    }
}
