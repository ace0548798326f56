/*
 * Replaces VpnService.Builder in Robolectric tests. Each builder call appends a readable line to
 * the static asked list and returns the real builder, so chained calls keep working. attachTunnel
 * prepares one ParcelFileDescriptor from a connected Unix socket pair, and establish hands it out
 * once and then clears it. The state is static and shared across tests, so reset must run before
 * any test that checks asked or needs a fresh tunnel.
 */
package com.mellevex.tibeiv.proxy;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the VPN device, which Robolectric doesn't have: records what the service asks the
 * VPN for and hands out, from the next establish(), the interface that {@link #attachTunnel()} made
 * (without one, establish() gives null, as under Robolectric).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Lines such as "route host/prefix" in the order of the calls; tests compare the whole list,
     * so both order and repeats matter.
     */
    public static final List<String> asked = new ArrayList<>();
    /**
     * Set by attachTunnel and cleared by establish or reset; while it is null, establish returns
     * null.
     */
    private static ParcelFileDescriptor tunnel;
    /**
     * The builder this shadow is attached to, returned by every call so that calls chain.
     */
    @RealObject
    VpnService.Builder builder;

    /**
     * Makes a Unix socket pair: one end becomes the interface the next establish() returns, the
     * other is returned to write the apps' packets into and read the service's packets from. Needs
     * --add-opens java.base/sun.nio.ch=ALL-UNNAMED for the socket's descriptor.
     */
    public static SocketChannel attachTunnel() throws Exception {
        // A new temporary directory gives each socket its own path, so a bind never finds an
        // earlier tunnel's file.
        Path path = Files.createTempDirectory("tun").resolve("s");
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        SocketChannel apps = SocketChannel.open(UnixDomainSocketAddress.of(path));
        // accept returns the server side of the connection opened just above; that side becomes
        // the device end.
        SocketChannel device = server.accept();
        // Once the pair is connected, the listening socket and its path are no longer needed;
        // removing the file does not affect the connected pair.
        server.close();
        Files.delete(path);
        Files.delete(path.getParent());
        // Reads the private fd field of the JDK's socket channel implementation; this is the
        // access that needs the add-opens flag.
        Field fd = device.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        // Closing this descriptor closes the device channel, so the apps' end then reads end of
        // stream.
        tunnel = new ParcelFileDescriptor((FileDescriptor) fd.get(device)) {
            @Override
            public void close() throws IOException {
                device.close();
            }
        };
        return apps;
    }

    public static void reset() {
        asked.clear();
        tunnel = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        asked.add("session " + session);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        asked.add("address " + address.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        asked.add("route " + address.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        asked.add("dns " + address.getHostAddress());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so a
        // missing package never reaches asked and the exception goes back to the caller.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        asked.add("allowed " + packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        asked.add("disallowed " + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        // One interface per attachTunnel: a second establish with no new attachTunnel gets null.
        ParcelFileDescriptor result = tunnel;
        tunnel = null;
        return result;
    }
}
