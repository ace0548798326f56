/*
 * Drives VpnTunnelService end to end over the interface that ShadowVpnBuilder provides. The test
 * builds IPv4 packets with correct checksums, writes them into the apps' end of the socket and
 * parses what the service writes back. setUp resets the builder shadow and records the "cvtis",
 * "z" and "ssz" broadcasts. Each test saves a config, opens a tunnel and then starts the service,
 * in that order, because establish only returns an interface attached beforehand. tearDown stops a
 * service that is still running by replaying its stop intent, then ends microsocks and closes the
 * sockets.
 */
package com.mellevex.tibeiv.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tunnel with a stand-in for the VPN device only (ShadowVpnBuilder): the test writes the apps'
 * IPv4 packets into the interface and reads the service's packets from it. The proxy is a real
 * microsocks; every server is on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowTunnelVpnService.class})
public class VpnTunnelServiceTest {
    // APP matches the address the service asks the builder for, LOOPBACK is where the TCP test's
    // echo server listens, and DNS is the destination the DNS query is sent to.
    private static final byte[] APP = {10, 8, 0, 2}, LOOPBACK = {127, 0, 0, 1}, DNS = {8, 8, 8, 8};
    // TCP flag bits as they sit in the flags byte of the TCP header.
    private static final int FIN = 1, SYN = 2, PSH = 8, ACK = 16;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    // Servers and sockets opened by a test, closed in tearDown after the service has stopped.
    private final List<AutoCloseable> closeAfter = new ArrayList<>();
    private SocketChannel tunnel;
    private VpnTunnelService service;
    private Process microsocks;

    @Before
    public void setUp() {
        // The shadow's list and pending interface are static, so they are cleared before every
        // test.
        ShadowVpnBuilder.reset();
        IntentFilter filter = new IntentFilter("cvtis");
        filter.addAction("z");
        filter.addAction("ssz");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // stop(Context) only records a service intent under Robolectric, so tearDown passes that
        // intent to onStartCommand itself.
        if (service != null && service.isRunning()) {
            VpnTunnelService.stop(app);
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 9);
        }
        // Cleared so the DNS test's server override does not carry into later tests.
        System.clearProperty("tibei.dns.server");
        if (microsocks != null) {
            microsocks.destroy();
            microsocks.waitFor();
        }
        if (tunnel != null) tunnel.close();
        for (AutoCloseable closeable : closeAfter) closeable.close();
    }

    @Test
    public void tcpGoesThroughSocksToEchoServerAndIsCounted() throws Exception {
        // Listens on loopback with a backlog of 1; the thread below echoes every byte of one
        // connection until that connection closes.
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closeAfter.add(echo);
        new Thread(() -> {
            try (Socket socket = echo.accept()) {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) socket.getOutputStream().write(buffer, 0, n);
            } catch (IOException ignored) {
            }
        }).start();
        // microsocks checks these credentials, so the echo only comes back if the service sends
        // the saved username and password.
        int socksPort = startMicrosocks("tunnel-user", "tunnel-pass");
        // The session ends 3,600,000 ms (one hour) from now, so it cannot expire during the test.
        saveConfig(socksPort, 1, "", System.currentTimeMillis() + 3600000L);
        openTunnel();
        startService();
        assertTrue(service.isRunning());
        // The builder calls in order: a session named after the profile, a /32 address for APP, a
        // default route covering all IPv4, and two DNS servers.
        assertEquals(Arrays.asList("session US-Line 1", "address 10.8.0.2/32", "route 0.0.0.0/0",
                "dns 8.8.8.8", "dns 8.8.4.4"), ShadowVpnBuilder.asked);
        Intent bind = new Intent(app, VpnTunnelService.class);
        // Binding returns a ServiceBinder that hands back this same service instance.
        assertSame(service, ((VpnTunnelService.ServiceBinder) service.onBind(bind)).getService());

        // SYN: the service opens the proxy connection and answers SYN-ACK.
        int appPort = 40000, echoPort = echo.getLocalPort();
        // Every byte written is counted, to compare later with the total sent up.
        long written = write(tcp(appPort, echoPort, 1000, 0, SYN, new byte[0]));
        byte[] synAck = readPacket();
        assertEquals(SYN | ACK, flags(synAck));
        // The SYN uses one sequence number, so seq 1000 is acknowledged as 1001, and the service's
        // first data byte comes at its SYN's seq plus one.
        assertEquals(1001, ack(synAck));
        int serverSeq = seq(synAck) + 1;

        // Data goes to the echo server; the echo comes back as segments in sequence.
        written += write(tcp(appPort, echoPort, 1001, serverSeq, PSH | ACK, "hello tunnel".getBytes()));
        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        // read starts with the SYN-ACK's length, because every packet the service writes counts
        // toward the bytes down.
        long read = synAck.length;
        // "hello tunnel" is 12 bytes and may come back split over several segments; each one
        // acknowledges 1001 + 12 = 1013, and a data segment's seq must equal serverSeq plus the
        // bytes already received.
        while (echoed.size() < 12) {
            byte[] packet = readPacket();
            read += packet.length;
            assertEquals(1013, ack(packet));
            // Pure acknowledgements carry no data, so they are left out of the sequence check.
            if (payload(packet).length > 0) assertEquals(serverSeq + echoed.size(), seq(packet));
            echoed.write(payload(packet));
        }
        assertEquals("hello tunnel", echoed.toString());

        // The app closes; the service acknowledges and closes its side too.
        written += write(tcp(appPort, echoPort, 1013, serverSeq + 12, FIN | ACK, new byte[0]));
        boolean finSeen = false;
        // Packets that come before the service's FIN, such as its ACK of the app's FIN, still
        // count toward the bytes down.
        while (!finSeen) {
            byte[] packet = readPacket();
            read += packet.length;
            finSeen = (flags(packet) & FIN) != 0;
        }

        // stop(Context) ends the tunnel while the service is still bound.
        VpnTunnelService.stop(app);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(VpnTunnelService.class.getName(), stop.getComponent().getClassName());
        // Delivered by hand, because Robolectric only records the intent that stop(Context)
        // starts.
        service.onStartCommand(stop, 0, 2);
        assertFalse(service.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Exactly one "z" broadcast follows the stop.
        await("z", () -> received("z") == 1);

        // Bytes up (read from the interface) and down (written to it), broadcast and saved.
        long up = written, down = read;
        // The "eklla" total and the saved bytes sent must equal what was written. The "olzwsi"
        // total may exceed read, because reading stopped at the FIN, but the saved bytes received
        // must equal that total.
        await("counted bytes", () -> {
            AppConfig config = ConfigStore.getConfig();
            return broadcastTotal("eklla") == up && config.getBytesSent() == up
                    && broadcastTotal("olzwsi") >= down && config.getBytesReceived() == broadcastTotal("olzwsi");
        });
    }

    @Test
    public void dnsQueryIsAnsweredThroughTheTunnel() throws Exception {
        DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        closeAfter.add(responder);
        // The tibei.dns.server property is set to the responder's loopback address and port, and
        // the answer checked below comes from that responder.
        System.setProperty("tibei.dns.server", "127.0.0.1:" + responder.getLocalPort());
        new Thread(() -> {
            try {
                // Answers a single query by copying it and setting the QR bit in byte 2, so the
                // expected answer is the query with that one bit set.
                DatagramPacket query = new DatagramPacket(new byte[512], 512);
                responder.receive(query);
                byte[] answer = Arrays.copyOf(query.getData(), query.getLength());
                answer[2] |= (byte) 0x80; // QR: a response
                responder.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }).start();
        saveConfig(1080, 1, "", System.currentTimeMillis() + 3600000L);
        openTunnel();
        startService();

        // A query for example.com, type A, class IN.
        byte[] query = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0,
                7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 1, 0, 1};
        // UDP header: source port 5353, destination port 53, length 8 + 29 = 37, and checksum 0
        // until packet fills it in.
        write(packet(17, APP, DNS, ByteBuffer.allocate(8 + query.length).putShort((short) 5353)
                .putShort((short) 53).putShort((short) (8 + query.length)).putShort((short) 0).put(query).array()));
        byte[] answer = readPacket();
        // The reply must be UDP (protocol 17 in byte 9), sent from DNS back to APP with the ports
        // swapped, with the payload starting after the 20-byte IP header and the 8-byte UDP
        // header.
        assertEquals(17, answer[9]);
        assertArrayEquals(DNS, Arrays.copyOfRange(answer, 12, 16));
        assertArrayEquals(APP, Arrays.copyOfRange(answer, 16, 20));
        assertEquals(53, ByteBuffer.wrap(answer).getShort(20));
        assertEquals(5353, ByteBuffer.wrap(answer).getShort(22));
        byte[] expected = query.clone();
        expected[2] |= (byte) 0x80;
        assertArrayEquals(expected, Arrays.copyOfRange(answer, 28, answer.length));
    }

    @Test
    public void appFilterAllowsOrExcludesTheInstalledListedApps() throws Exception {
        PackageInfo listed = new PackageInfo();
        listed.packageName = "com.example.listed";
        listed.applicationInfo = new ApplicationInfo();
        listed.applicationInfo.packageName = listed.packageName;
        shadowOf(app.getPackageManager()).installPackage(listed);
        // Mode 1 must ask for the installed package as allowed and mode 2 as disallowed; the
        // package that is not installed never appears in asked.
        for (int mode = 1; mode <= 2; mode++) {
            ShadowVpnBuilder.asked.clear();
            broadcasts.clear();
            saveConfig(1080, mode, "com.example.listed,com.example.missing", System.currentTimeMillis() + 3600000L);
            // No tunnel: establish() gives no interface, so the service ends without a disconnect.
            service = Robolectric.buildService(VpnTunnelService.class, new Intent(app, VpnTunnelService.class))
                    .create().startCommand(0, 1).get();
            List<String> apps = new ArrayList<>();
            // Keeps only the app-filter lines and drops the session, address, route and dns lines.
            for (String asked : ShadowVpnBuilder.asked) if (asked.contains("com.example")) apps.add(asked);
            assertEquals(Arrays.asList((mode == 1 ? "allowed" : "disallowed") + " com.example.listed"), apps);
            assertFalse(service.isRunning());
            assertTrue(shadowOf(service).isStoppedBySelf());
            // Runs pending main looper tasks, so any broadcast posted there would already be
            // recorded before the count.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, received("z") + received("cvtis"));
        }
    }

    @Test
    public void passedSessionEndStopsTheTunnel() throws Exception {
        // The session end is one second in the past, so the service stops soon after it starts.
        saveConfig(1080, 1, "", System.currentTimeMillis() - 1000);
        openTunnel();
        long before = System.currentTimeMillis();
        startService();
        // Starting the service stores a new session start, at or after the time read just before
        // it.
        assertTrue(ConfigStore.getConfig().getSessionStart() >= before);
        await("z", () -> received("z") == 1);
        assertFalse(service.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void openTunnel() throws Exception {
        tunnel = ShadowVpnBuilder.attachTunnel();
        // Non-blocking, so fill can poll against a deadline instead of hanging when no packet
        // arrives.
        tunnel.configureBlocking(false);
    }

    private void startService() throws InterruptedException {
        service = Robolectric.buildService(VpnTunnelService.class, new Intent(app, VpnTunnelService.class))
                .create().startCommand(0, 1).get();
        // Tests go on only after the single "cvtis" broadcast has arrived.
        await("cvtis", () -> received("cvtis") == 1);
    }

    private static void saveConfig(int port, int mode, String apps, long sessionEnd) {
        AppConfig config = ConfigStore.getConfig();
        config.setServerIp("127.0.0.1");
        config.setPort(port);
        config.setUsername("tunnel-user");
        config.setPassword("tunnel-pass");
        config.setProfileName("US-Line 1");
        config.setAppFilterMode(mode);
        config.setSelectedApps(apps);
        // The interval holds an absolute time in milliseconds, which the tests set to a point in
        // the future or the past.
        config.setIntervalMs(sessionEnd);
        // Counters are zeroed, so the TCP test's totals come only from its own traffic.
        config.setBytesSent(0);
        config.setBytesReceived(0);
        ConfigStore.saveConfig(config);
    }

    private int startMicrosocks(String user, String password) throws Exception {
        int port;
        // Binds a free loopback port and releases it at once, so microsocks can listen on it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Runs microsocks from the PATH; -i and -p set the listen address and port, -u and -P the
        // credentials.
        microsocks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port),
                "-u", user, "-P", password).redirectErrorStream(true).start();
        // Probes the port every 50 ms for up to 10 s until microsocks accepts a connection.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return port;
            } catch (IOException e) {
                assertTrue("microsocks did not start", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        }
    }

    private int received(String action) {
        int count = 0;
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) count++;
        return count;
    }

    private long broadcastTotal(String extra) {
        long sum = 0;
        // Sums one long extra over every "ssz" broadcast; a broadcast without that extra adds 0.
        for (Intent intent : broadcasts) if ("ssz".equals(intent.getAction())) sum += intent.getLongExtra(extra, 0);
        return sum;
    }

    // Each round first runs pending main looper tasks, where receivers are called, then tests the
    // condition; the wait fails after 10 s.
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private long write(byte[] packet) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        while (buffer.hasRemaining()) tunnel.write(buffer);
        return packet.length;
    }

    /**
     * The next packet the service wrote, by its IPv4 total length; its checksums must hold.
     */
    private byte[] readPacket() throws Exception {
        // The first 4 bytes hold the IPv4 total length at offset 2, read unsigned; the rest of the
        // packet is then read in after them.
        ByteBuffer head = fill(ByteBuffer.allocate(4));
        ByteBuffer packet = fill(ByteBuffer.allocate(head.getShort(2) & 0xffff).put(head.array()));
        byte[] p = packet.array();
        // A valid header sums to all ones, so its folded complement is 0.
        assertEquals("IPv4 checksum", 0, checksum(sum(p, 0, 20)));
        // The transport check adds a pseudo-header: the two addresses (8 bytes from offset 12),
        // the protocol in byte 9 and the transport length p.length - 20, which assumes a 20-byte
        // IP header.
        assertEquals("TCP/UDP checksum", 0, checksum(sum(p, 12, 8) + p[9] + p.length - 20 + sum(p, 20, p.length - 20)));
        return p;
    }

    private ByteBuffer fill(ByteBuffer buffer) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (buffer.hasRemaining()) {
            // A read of -1 means the device end has been closed.
            if (tunnel.read(buffer) < 0) throw new EOFException();
            assertTrue("no packet from the tunnel", System.currentTimeMillis() < deadline);
            // Sleeps 5 ms only when a read leaves bytes still missing.
            if (buffer.hasRemaining()) Thread.sleep(5);
        }
        return buffer;
    }

    /**
     * A TCP segment from the app (10.8.0.2) to 127.0.0.1.
     */
    private static byte[] tcp(int fromPort, int toPort, int seq, int ack, int flags, byte[] data) {
        // After the ports, seq and ack comes 0x50, a data offset of 5 words (20 bytes, no
        // options), then the flags, window 65535, and zeros for the checksum and urgent pointer,
        // followed by the data.
        return packet(6, APP, LOOPBACK, ByteBuffer.allocate(20 + data.length).putShort((short) fromPort)
                .putShort((short) toPort).putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags)
                .putShort((short) 65535).putInt(0).put(data).array());
    }

    private static byte[] packet(int protocol, byte[] from, byte[] to, byte[] transport) {
        // 0x45 is version 4 with a 5-word header; id and fragment are 0, TTL is 64 and the
        // checksum stays 0 until it is filled in below.
        ByteBuffer packet = ByteBuffer.allocate(20 + transport.length).put((byte) 0x45).put((byte) 0)
                .putShort((short) (20 + transport.length)).putInt(0).put((byte) 64).put((byte) protocol)
                .putShort((short) 0).put(from).put(to).put(transport);
        byte[] p = packet.array();
        // The header checksum is computed while its own field is still 0 and is then stored at
        // offset 10.
        packet.putShort(10, (short) checksum(sum(p, 0, 20)));
        // The transport checksum sits at 20 + 16 = 36 for TCP and 20 + 6 = 26 for UDP, and covers
        // the pseudo-header and all transport bytes.
        packet.putShort(protocol == 6 ? 36 : 26, (short) checksum(sum(p, 12, 8) + protocol + transport.length + sum(p, 20, transport.length)));
        return p;
    }

    private static int sum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            // Adds 16-bit big-endian words, padding an odd last byte with a zero low byte; for
            // example, bytes 0x12 0x34 0x56 add 0x1234 + 0x5600.
            sum += (data[offset + i] & 0xff) << 8 | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
        }
        return sum;
    }

    private static int checksum(int sum) {
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >>> 16);
        return ~sum & 0xffff;
    }

    private static int flags(byte[] p) {
        // Byte 33 is the TCP flags byte (20 + 13), and 0x3f keeps its six low flag bits.
        return p[33] & 0x3f;
    }

    private static int seq(byte[] p) {
        // seq sits at 20 + 4 and ack at 20 + 8, both assuming a 20-byte IP header.
        return ByteBuffer.wrap(p).getInt(24);
    }

    private static int ack(byte[] p) {
        return ByteBuffer.wrap(p).getInt(28);
    }

    private static byte[] payload(byte[] p) {
        // The data offset in the high nibble of byte 32 counts 4-byte words; for example, 0x50
        // gives 5 × 4 = 20 bytes, so the payload starts at 40.
        return Arrays.copyOfRange(p, 20 + ((p[32] >> 4) & 0x0f) * 4, p.length);
    }
}
