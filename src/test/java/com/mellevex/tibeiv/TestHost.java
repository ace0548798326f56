/*
 * Prepares the loopback servers and the Robolectric wiring the launcher needs. startApi and
 * startSocks bring the servers up once, and hostVpnService creates the VPN service. open,
 * deliverServiceStarts and waitFor act for the system, passing started intents to that service
 * while the paused main looper is run by hand. State is static: repeated calls reuse what exists,
 * and a new test application gets a new service.
 */
package com.mellevex.tibeiv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mellevex.tibeiv.proxy.VpnTunnelService;
import com.mellevex.tibeiv.stub.ApiServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * What the app talks to, on loopback: the API replacement (the JVM's HTTPS proxy setting points the
 * app's API host names at it, so the URLs in the code stay, and HTTPS trusts its certificate) and
 * microsocks with the user, password and port of the replacement's server list.
 */
public final class TestHost {
    public static ApiServer api;
    private static Process socks;
    private static ServiceController<VpnTunnelService> vpn;
    private static Application vpnApp;
    private static int startId;

    public static ApiServer startApi() throws Exception {
        // Port 0 lets the system pick a free port. The server is made once per JVM and then
        // reused.
        if (api == null) api = ApiServer.start(0);
        // HTTPS connections that use the default factory then accept the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ApiServer.tls().getSocketFactory());
        pointApiAt(api.port());
        return api;
    }

    public static void pointApiAt(int port) {
        // JVM-wide: every HTTPS URL connection is then routed through the local server on that
        // port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** Starts microsocks as the server list's first proxy (every line of it shares that proxy). */
    public static void startSocks() throws Exception {
        // Skipped while an earlier process is still alive.
        if (socks != null && socks.isAlive()) return;
        JSONObject list = new JSONObject(Files.readString(Path.of("stubs/server/data/servers.json")));
        // Takes the list object's first key and the first entry of that key's array.
        JSONObject proxy = list.getJSONArray(list.keys().next()).getJSONObject(0);
        int port = proxy.getJSONObject("ports").getInt("socks5");
        socks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port),
                "-u", proxy.getString("username"), "-P", proxy.getString("password")).inheritIO().start();
        // The process is ended when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(socks::destroy));
        // Returns once a TCP connect to the port succeeds, or throws after 10 s.
        waitFor(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return null;
            }
        });
    }

    /**
     * The system's side of the VPN service, which Robolectric leaves out: bindService hands out the
     * service's binder, and the intents that startService sends reach its onStartCommand (waitFor
     * delivers them).
     */
    public static VpnTunnelService hostVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        // A new application means a new test, so the service is built again for it.
        if (vpnApp != app) {
            vpnApp = app;
            vpn = Robolectric.buildService(VpnTunnelService.class).create();
            ComponentName name = new ComponentName(app, VpnTunnelService.class);
            // The binder comes from onBind with an intent that has no action, so binding screens
            // get the in-process binder, not the system's VPN binder.
            shadowOf(app).setComponentNameAndServiceForBindService(name, vpn.get().onBind(new Intent(app, VpnTunnelService.class)));
        }
        return vpn.get();
    }

    /**
     * Opens a screen. Robolectric files each bindService intent among the started services, which
     * deliverServiceStarts would hand to the service as a start: a bind starts nothing, so the
     * intents of the binds made while the screen opened (they come before any start that follows
     * from them) are dropped here.
     */
    public static <T extends Activity> T open(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        deliverServiceStarts();
        int binds = shadowOf(app).getBoundServiceConnections().size();
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Drops one started-service intent, oldest first, for each bind made during setup.
        for (int i = shadowOf(app).getBoundServiceConnections().size(); i > binds; i--) {
            shadowOf(app).getNextStartedService();
        }
        return activity;
    }

    /** Ends the hosted service, its tunnel and its threads, at the end of a test. */
    public static void stopVpnService() {
        // destroy runs onDestroy, which closes the tunnel.
        if (vpn != null) vpn.destroy();
        vpn = null;
        vpnApp = null;
    }

    /** Hands the service the intents started since the last call. */
    public static void deliverServiceStarts() {
        if (vpnApp != RuntimeEnvironment.getApplication()) return;
        for (Intent intent; (intent = shadowOf(vpnApp).getNextStartedService()) != null; ) {
            // Each intent gets a new start id that keeps rising across calls.
            vpn.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the paused main looper until the supplier gives a non-null, non-false value (10 s at most). */
    public static <T> T waitFor(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs all tasks due on the paused main looper, then hands over any service starts
            // they made.
            shadowOf(Looper.getMainLooper()).idle();
            deliverServiceStarts();
            T result = value.get();
            // Boolean false counts as not yet, so a supplier can return a plain condition.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because a view that was never laid out has size 0 and createBitmap rejects
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
