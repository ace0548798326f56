/*
 * Runs the VPN as a started service. startTunnel reads the saved config, builds an interface that
 * routes all IPv4 traffic, and launches two pool threads, readPackets and countBytes, each tied to
 * that interface. readPackets splits what the apps send into IPv4 packets. TCP goes to a
 * TcpSession per connection, which relays it through the proxy on its own thread, and UDP to port
 * 53 goes to forwardDns. Every reply is built as a raw IPv4 packet and written by writePacket
 * under outputLock. vpnInterface is the shared token: each thread loops only while it still equals
 * the descriptor it was given, and closeTunnel clears it to end them all.
 */
package com.mellevex.tibeiv.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.mellevex.tibeiv.IConstant;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.support.NetUtils;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The VPN tunnel. It builds the interface from the saved config, relays the apps' TCP connections
 * through the saved SOCKS5 proxy (user/password), forwards DNS queries over UDP and counts the
 * bytes each way. Inside the app it broadcasts the connect (cvtis), the disconnect (z) and once a
 * second the bytes of that second (ssz with eklla up and olzwsi down).
 */
public class VpnTunnelService extends VpnService {
    /**
     * The intent action that makes onStartCommand close the tunnel instead of starting it.
     */
    private static final String ACTION_STOP = "com.mellevex.tibeiv.proxy.STOP";
    /**
     * The interface's own address: the apps' packets come from it.
     */
    private static final String VPN_ADDRESS = "10.8.0.2";
    /**
     * Also sets the read buffer size: readPackets reads up to 20 MTUs at once.
     */
    private static final int MTU = 1500;
    /**
     * The largest TCP payload of one segment: the MTU less the IPv4 and TCP headers.
     */
    private static final int MSS = MTU - 40;
    /**
     * The receive window sent in every segment to the app. It is fixed at the largest 16-bit value
     * because a SYN carries only the MSS option and no window scaling.
     */
    private static final int WINDOW = 65535;
    /**
     * Names another DNS upstream as host:port; without it a query goes to its own destination.
     */
    private static final String DNS_SERVER_PROPERTY = "tibei.dns.server";
    /**
     * Bits of the TCP flags byte, combined by OR, e.g. RST | ACK is 20.
     */
    private static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    private final ServiceBinder binder = new ServiceBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Open TCP sessions, keyed as built in handleTcp. It is concurrent because the reader thread,
     * the session threads and closeTunnel all use it at once.
     */
    private final Map<Long, TcpSession> sessions = new ConcurrentHashMap<>();
    /**
     * DNS sockets still waiting for an answer, kept so closeTunnel can close them and unblock
     * their receive.
     */
    private final Set<DatagramSocket> dnsSockets = Collections.newSetFromMap(new ConcurrentHashMap<DatagramSocket, Boolean>());
    /**
     * Bytes read from and written to the interface since saveBytes last took them and reset them
     * to zero.
     */
    private final AtomicLong bytesUp = new AtomicLong(), bytesDown = new AtomicLong();
    /**
     * Guards vpnOutput and the switch of running to false, so no packet is written to a descriptor
     * that is being closed.
     */
    private final Object outputLock = new Object();
    private volatile boolean running;
    /**
     * The interface of the tunnel that is up; the threads of an earlier tunnel end when it changes.
     */
    private volatile ParcelFileDescriptor vpnInterface;
    /**
     * Set for each new tunnel from its descriptor, and used only in writePacket under outputLock.
     */
    private FileOutputStream vpnOutput;
    /**
     * Copied from the config at each start; session threads read them when they connect to the
     * proxy.
     */
    private String serverIp, username, password;
    /**
     * lastStartId is the id of the latest onStartCommand and is passed to stopSelf.
     */
    private int port, lastStartId;

    /**
     * Handed to the app's own screens by onBind; getService returns the service instance itself.
     */
    public class ServiceBinder extends Binder {
        public VpnTunnelService getService() {
            return VpnTunnelService.this;
        }
    }

    /**
     * Starting an already running tunnel does nothing, since onStartCommand starts one only while
     * running is false.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, VpnTunnelService.class));
    }

    /**
     * Ends the tunnel even while a screen is bound to the service.
     */
    public static void stop(Context context) {
        context.startService(new Intent(context, VpnTunnelService.class).setAction(ACTION_STOP));
    }

    /**
     * True from a successful establish until closeTunnel. It is volatile, so a screen's thread
     * sees the change.
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; the app's screens get the in-process binder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded first, so a stop in this same call hands stopSelf its own id.
        lastStartId = startId;
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTunnel();
        } else if (!running) {
            startTunnel();
        }
        // Not sticky: if the process is killed, the system does not restart the tunnel by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Covers the service being destroyed without a stop intent; the disconnect is still
        // broadcast if the tunnel was up.
        closeTunnel();
        super.onDestroy();
    }

    /**
     * Any failure while building, such as an unresolvable address or a refused establish, leaves
     * vpnInterface null, and the service then stops itself.
     */
    private void startTunnel() {
        AppConfig config = ConfigStore.getConfig();
        serverIp = config.getServerIp();
        port = config.getPort();
        username = config.getUsername();
        password = config.getPassword();
        try {
            Builder builder = new Builder();
            builder.setSession(config.getProfileName());
            builder.setMtu(MTU);
            builder.addAddress(InetAddress.getByName(VPN_ADDRESS), 32);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            // Queries to these servers arrive as UDP to port 53 and so reach forwardDns.
            for (String dns : NetUtils.queryDNSServers()) {
                builder.addDnsServer(InetAddress.getByName(dns));
            }
            // 1: only the listed apps use the VPN; 2: all apps but the listed ones.
            for (String packageName : TextUtils.split(config.getSelectedApps(), IConstant.separator)) {
                try {
                    if (config.getAppFilterMode() == 1) {
                        builder.addAllowedApplication(packageName);
                    } else if (config.getAppFilterMode() == 2) {
                        builder.addDisallowedApplication(packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed: passed over.
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Blocking reads make readPackets wait for a packet. On older versions read can
                // return 0, and the loop then sleeps.
                builder.setBlocking(true);
            }
            vpnInterface = builder.establish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vpnInterface == null) {
            stopTunnel();
            return;
        }
        // Set only after establish succeeded, so a failed start sends no disconnect broadcast when
        // it stops.
        running = true;
        // The streams are never closed: closing vpnInterface closes the descriptor.
        final ParcelFileDescriptor tun = vpnInterface;
        final FileInputStream input = new FileInputStream(tun.getFileDescriptor());
        vpnOutput = new FileOutputStream(tun.getFileDescriptor());
        // Read again and stamped with the start time before the connect broadcast, so receivers
        // read the new start.
        config = ConfigStore.getConfig();
        config.setSessionStart(System.currentTimeMillis());
        ConfigStore.saveConfig(config);
        sendBroadcast(new Intent(IConstant.configKeyNine).setPackage(getPackageName()));
        // Both threads end on their own once vpnInterface no longer equals tun.
        IConstant.threadPool.execute(() -> readPackets(tun, input));
        IConstant.threadPool.execute(() -> countBytes(tun));
    }

    private void stopTunnel() {
        closeTunnel();
        // Leaves the service up if a later start has come in meanwhile.
        stopSelf(lastStartId);
    }

    /**
     * Ends the tunnel from one of its threads, on the main thread, unless it is already gone.
     */
    private void stopTunnelOf(final ParcelFileDescriptor tun) {
        // Posting moves stopTunnel to the main thread, where onStartCommand also runs, so the
        // check and the close cannot interleave with a new start. A tunnel already replaced is
        // left alone.
        handler.post(() -> {
            if (vpnInterface == tun) stopTunnel();
        });
    }

    /**
     * Closes every socket and the interface, saves the last bytes and, if the tunnel was up, sends
     * the disconnect.
     */
    private void closeTunnel() {
        // Read before the reset, so only the first of several calls saves the bytes and sends the
        // disconnect.
        boolean wasRunning = running;
        // Under outputLock, a writePacket either finishes before the close or afterwards finds
        // running false.
        synchronized (outputLock) {
            running = false;
            try {
                if (vpnInterface != null) vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            vpnInterface = null;
        }
        // Each close removes its session from the map during this loop, which the concurrent map's
        // iterator allows.
        for (TcpSession session : sessions.values()) {
            session.close();
        }
        // Closing a socket makes its blocked receive throw, which ends that DNS thread; the thread
        // then removes the socket in its finally block.
        for (DatagramSocket socket : dnsSockets) {
            socket.close();
        }
        if (wasRunning) {
            saveBytes();
            sendBroadcast(new Intent(IConstant.configKeyFour).setPackage(getPackageName()));
        }
    }

    /**
     * Once a second: saves and broadcasts that second's bytes, and ends the tunnel once the session
     * end has passed.
     */
    private void countBytes(ParcelFileDescriptor tun) {
        try {
            while (vpnInterface == tun) {
                Thread.sleep(1000);
                // Rechecked after the sleep, so a tunnel closed during it gets no extra save from
                // this thread.
                if (vpnInterface != tun) return;
                // saveBytes returns the config it just saved, and getIntervalMs is compared with
                // the wall clock in ms. Zero or any past time ends the tunnel at the first tick.
                if (System.currentTimeMillis() > saveBytes().getIntervalMs()) {
                    stopTunnelOf(tun);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AppConfig saveBytes() {
        // getAndSet takes and resets each count in one step, so bytes added meanwhile by other
        // threads go into the next second.
        long up = bytesUp.getAndSet(0), down = bytesDown.getAndSet(0);
        // Read again before saving: other screens save the config too.
        AppConfig config = ConfigStore.getConfig();
        config.setBytesSent(config.getBytesSent() + up);
        config.setBytesReceived(config.getBytesReceived() + down);
        ConfigStore.saveConfig(config);
        // The broadcast carries this second's amounts, while the saved config keeps the running
        // totals.
        sendBroadcast(new Intent(IConstant.configKeyThree).setPackage(getPackageName())
                .putExtra(IConstant.configKeyOne, up).putExtra(IConstant.configKeyZero, down));
        return config;
    }

    private void readPackets(ParcelFileDescriptor tun, FileInputStream input) {
        // Twenty MTUs, so a read that returns several packets still fits.
        byte[] buffer = new byte[MTU * 20];
        try {
            while (vpnInterface == tun) {
                int length = input.read(buffer);
                // End of stream leaves the loop, and the tunnel is then stopped below.
                if (length < 0) break;
                if (length == 0) {
                    // A non-blocking interface (before Android 10) has no packet yet.
                    Thread.sleep(20);
                    continue;
                }
                // Counts the raw bytes read, including headers and packets that are then dropped.
                bytesUp.addAndGet(length);
                // A read returns one packet; walking by the IPv4 total length also takes several.
                int offset = 0;
                // Walks while a 20-byte header fits and the version nibble is 4; anything else
                // ends the walk. E.g. a 1500-byte read of packets with totals 60 and 1440 is
                // handled at offsets 0 and 60, and at 1500 the walk stops.
                while (offset + 20 <= length && (buffer[offset] >> 4) == 4) {
                    // The IPv4 total length, big-endian in bytes 2 and 3.
                    int total = (buffer[offset + 2] & 0xff) << 8 | (buffer[offset + 3] & 0xff);
                    // A length below a bare header or past the end of the read ends the walk and
                    // drops the rest of that read.
                    if (total < 20 || offset + total > length) break;
                    // Each packet gets its own copy, so handlePacket and the threads it starts can
                    // keep it after the buffer is reused.
                    handlePacket(Arrays.copyOfRange(buffer, offset, offset + total));
                    offset += total;
                }
            }
        } catch (Exception e) {
            if (vpnInterface == tun) e.printStackTrace();
        }
        stopTunnelOf(tun);
    }

    private void handlePacket(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        // The header length in 32-bit words; e.g. a first byte of 0x45 gives 5 * 4 = 20 bytes.
        int header = (packet[0] & 0x0f) * 4;
        // Protocol 6 is TCP, and 17 with destination port 53 is DNS. Every other packet is dropped
        // with no answer.
        if (packet[9] == 6) {
            handleTcp(buffer, header);
        } else if (packet[9] == 17 && (buffer.getShort(header + 2) & 0xffff) == 53) {
            forwardDns(buffer, header);
        }
    }

    private void handleTcp(ByteBuffer packet, int header) {
        byte[] p = packet.array();
        int localPort = packet.getShort(header) & 0xffff, remotePort = packet.getShort(header + 2) & 0xffff;
        int seq = packet.getInt(header + 4), ack = packet.getInt(header + 8);
        // The high nibble of TCP byte 12 counts words; e.g. 0x50 gives 20, so after a 20-byte IP
        // header the payload starts at 40.
        int dataOffset = header + ((p[header + 12] >> 4) & 0x0f) * 4;
        int flags = p[header + 13] & 0x3f, window = packet.getShort(header + 14) & 0xffff;
        // The array holds exactly one IPv4 packet, cut by its total length, so the payload runs to
        // its end.
        int length = p.length - dataOffset;
        long key = (packet.getInt(16) & 0xffffffffL) << 32 | (long) remotePort << 16 | localPort;
        TcpSession session = sessions.get(key);
        if (session == null) {
            // Only a bare SYN opens a session; a SYN with ACK, or anything with RST, does not.
            if ((flags & (SYN | ACK | RST)) == SYN) {
                // appSeq starts one past the app's initial sequence number, since the SYN uses one
                // number.
                session = new TcpSession(key, Arrays.copyOfRange(p, 12, 16), localPort,
                        Arrays.copyOfRange(p, 16, 20), remotePort, seq + 1, window);
                sessions.put(key, session);
                IConstant.threadPool.execute(session);
            } else if ((flags & RST) == 0 && (length > 0 || (flags & FIN) != 0)) {
                // Data for a connection this tunnel doesn't hold.
                writeTcp(Arrays.copyOfRange(p, 16, 20), remotePort, Arrays.copyOfRange(p, 12, 16), localPort,
                        ack, seq + length + (flags & FIN), RST | ACK, null, 0);
            }
            // Other packets for unknown connections, such as a lone ACK or a RST, are dropped.
            return;
        }
        session.receive(flags, seq, ack, window, p, dataOffset, length);
    }

    /**
     * One app connection, relayed through the SOCKS5 proxy. Its thread connects, answers the SYN
     * and then writes what the proxy sends as segments to the app, within the app's window.
     */
    private final class TcpSession implements Runnable {
        /**
         * The same key as in sessions; close removes the entry with it.
         */
        final long key;
        final byte[] localAddress, remoteAddress;
        final int localPort, remotePort;
        /**
         * Opened by run under the session lock, so close either finds null or closes an open
         * channel.
         */
        SocketChannel channel;
        /**
         * mySeq: the next sequence number sent to the app; appSeq: the next one expected from it.
         */
        int mySeq = new Random().nextInt(), appSeq, appAcked, appWindow;
        /**
         * appFin and myFin mark the FIN received and the FIN sent, and the session closes once
         * both are set. closed stops all sending and wakes the wait in run. appAcked and appWindow
         * hold the app's latest ack and window.
         */
        boolean appFin, myFin, closed;

        TcpSession(long key, byte[] localAddress, int localPort, byte[] remoteAddress, int remotePort,
                int appSeq, int appWindow) {
            this.key = key;
            this.localAddress = localAddress;
            this.localPort = localPort;
            this.remoteAddress = remoteAddress;
            this.remotePort = remotePort;
            this.appSeq = appSeq;
            this.appWindow = appWindow;
        }

        @Override
        public void run() {
            try {
                // The check and the open are atomic against close, so a session closed before its
                // thread starts opens nothing.
                synchronized (this) {
                    if (closed) return;
                    channel = SocketChannel.open();
                }
                // protect keeps the proxy socket out of the tunnel, so its own traffic does not
                // loop back into this interface.
                if (!protect(channel.socket())) throw new IOException("protect failed");
                // Waits up to 10 s for the connect; a failure goes to the catch, which resets the
                // app's connection.
                channel.socket().connect(new InetSocketAddress(serverIp, port), 10000);
                connectSocks();
                synchronized (this) {
                    // The SYN+ACK goes out only after the proxy has connected, so a refused
                    // destination reaches the app as a reset.
                    send(SYN | ACK, null, 0);
                    // The SYN+ACK uses one sequence number; appAcked then equals mySeq, so nothing
                    // counts as in flight.
                    mySeq++;
                    appAcked = mySeq;
                }
                ByteBuffer buffer = ByteBuffer.allocate(MSS);
                while (true) {
                    synchronized (this) {
                        while (!closed && mySeq - appAcked >= appWindow) wait();
                        if (closed) return;
                        buffer.clear();
                        // Reads only what fits; e.g. window 3000 with 2000 in flight allows 1000
                        // bytes, below the MSS of 1460.
                        buffer.limit(Math.min(MSS, appWindow - (mySeq - appAcked)));
                    }
                    // The blocking read runs outside the lock so receive can run meanwhile. End of
                    // stream from the proxy leads to the FIN.
                    if (channel.read(buffer) < 0) break;
                    synchronized (this) {
                        // Sent before mySeq grows, so the segment carries the sequence number of
                        // its first byte.
                        send(PSH | ACK, buffer.array(), buffer.position());
                        mySeq += buffer.position();
                    }
                }
                synchronized (this) {
                    send(FIN | ACK, null, 0);
                    mySeq++;
                    myFin = true;
                    // Closes here only if the app's FIN came first; otherwise receive closes once
                    // it arrives.
                    if (appFin) close();
                }
            } catch (Exception e) {
                synchronized (this) {
                    if (closed) return;
                    send(RST | ACK, null, 0);
                }
                close();
            }
        }

        /**
         * SOCKS5 (RFC 1928) with user/password authentication (RFC 1929), then CONNECT to the
         * packet's destination.
         */
        private void connectSocks() throws IOException {
            // Version 5, two methods: no authentication, user/password.
            NetUtils.tcpWriteData(channel, ByteBuffer.allocate(4).put(new byte[]{5, 2, 0, 2}));
            // The reply is the version and the chosen method; only the method byte is checked.
            byte method = readFully(2).get(1);
            if (method == 2) {
                byte[] user = username.getBytes(), pass = password.getBytes();
                ByteBuffer auth = ByteBuffer.allocate(3 + user.length + pass.length);
                // Subnegotiation version 1, then the user and the password, each after a one-byte
                // length.
                auth.put((byte) 1).put((byte) user.length).put(user).put((byte) pass.length).put(pass);
                NetUtils.tcpWriteData(channel, auth);
                // The second reply byte is the status; anything but 0 ends the session.
                if (readFully(2).get(1) != 0) throw new IOException("SOCKS5 authentication failed");
            } else if (method != 0) {
                throw new IOException("SOCKS5 method refused");
            }
            ByteBuffer request = ByteBuffer.allocate(10);
            // Version 5, CONNECT, reserved, address type 1, then 4 address bytes and a 2-byte
            // port: 10 bytes in all.
            request.put(new byte[]{5, 1, 0, 1}).put(remoteAddress).putShort((short) remotePort);
            NetUtils.tcpWriteData(channel, request);
            ByteBuffer reply = readFully(4);
            if (reply.get(1) != 0) throw new IOException("SOCKS5 connect failed: " + reply.get(1));
            // The bound address (IPv4, IPv6 or a name) and port.
            int type = reply.get(3);
            // Reads the rest so the channel then carries only relayed data. Type 1 is 4 + 2 bytes,
            // type 4 is 16 + 2, and a name is its length byte's value + 2.
            readFully(type == 1 ? 6 : type == 4 ? 18 : (readFully(1).get(0) & 0xff) + 2);
        }

        /**
         * Loops because one read may return only part of the bytes; an end of stream before they
         * all arrive throws.
         */
        private ByteBuffer readFully(int length) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) throw new EOFException();
            }
            return buffer;
        }

        /**
         * A segment from the app. It runs on the interface's reader thread.
         */
        void receive(int flags, int seq, int ack, int window, byte[] p, int offset, int length) {
            // A reset from the app closes the session and nothing is sent back.
            if ((flags & RST) != 0) {
                close();
                return;
            }
            // A repeated SYN while the proxy connects is passed over.
            if ((flags & SYN) != 0) return;
            synchronized (this) {
                // Takes the ack and window from every ACK, in order or not, and wakes the sending
                // loop in run.
                if ((flags & ACK) != 0) {
                    appAcked = ack;
                    appWindow = window;
                    notifyAll();
                }
            }
            // A bare ACK needs no answer.
            if (length == 0 && (flags & FIN) == 0) return;
            // Only the next expected segment is relayed. E.g. with appSeq 5000, 100 bytes at 5000
            // move it to 5100, while a segment at 5100 is dropped and answered with an ack of
            // 5000.
            if (seq == appSeq && !appFin) {
                synchronized (this) {
                    appSeq += length;
                    if ((flags & FIN) != 0) {
                        // The FIN uses one sequence number.
                        appSeq++;
                        appFin = true;
                    }
                }
                if (length > 0) {
                    ByteBuffer data = ByteBuffer.allocate(length).put(p, offset, length);
                    // The payload passes through NetUtils.encodeBuffer before the write. A write
                    // shorter than the payload counts as a failure and resets the app.
                    if (NetUtils.tcpWriteData(channel, NetUtils.encodeBuffer(data)) < length) {
                        synchronized (this) {
                            send(RST | ACK, null, 0);
                        }
                        close();
                        return;
                    }
                }
                if (appFin) {
                    try {
                        // Half-closes toward the proxy, so the far side sees the end of data while
                        // replies can still come back.
                        channel.socket().shutdownOutput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Acknowledges what came in order, or repeats the last acknowledgement.
            synchronized (this) {
                send(ACK, null, 0);
                // The ACK just sent covers the app's FIN, so with both FINs passed the session can
                // end.
                if (appFin && myFin) close();
            }
        }

        private void send(int flags, byte[] data, int length) {
            // Every segment to the app carries the current mySeq and appSeq.
            if (!closed) writeTcp(remoteAddress, remotePort, localAddress, localPort, mySeq, appSeq, flags, data, length);
        }

        /**
         * notifyAll lets a waiting sender in run find closed and return. Closing the channel also
         * makes a blocked read in run throw, and the catch then finds closed set.
         */
        synchronized void close() {
            closed = true;
            notifyAll();
            sessions.remove(key);
            try {
                if (channel != null) channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards one DNS query over a protected socket and writes the answer back to the app.
     */
    private void forwardDns(ByteBuffer packet, int header) {
        // This array is the query's own copy, so the pool thread can use it after readPackets
        // moves on.
        final byte[] p = packet.array();
        final int localPort = packet.getShort(header) & 0xffff, remotePort = packet.getShort(header + 2) & 0xffff;
        IConstant.threadPool.execute(() -> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                dnsSockets.add(socket);
                if (!protect(socket)) throw new IOException("protect failed");
                socket.setSoTimeout(5000);
                byte[] remoteAddress = Arrays.copyOfRange(p, 16, 20);
                String upstream = System.getProperty(DNS_SERVER_PROPERTY);
                // Without the property the query goes to the address and port the app sent it to.
                // With it, the text after the last colon is the port.
                InetSocketAddress server = TextUtils.isEmpty(upstream)
                        ? new InetSocketAddress(InetAddress.getByAddress(remoteAddress), remotePort)
                        : new InetSocketAddress(upstream.substring(0, upstream.lastIndexOf(':')),
                                Integer.parseInt(upstream.substring(upstream.lastIndexOf(':') + 1)));
                // The DNS payload starts after the 8-byte UDP header.
                socket.send(new DatagramPacket(p, header + 8, p.length - header - 8, server));
                // An answer longer than 4096 bytes is cut to the buffer.
                DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
                socket.receive(answer);
                // Addresses and ports are swapped for the reply. E.g. a 100-byte answer gives UDP
                // length 108 and IP total 128.
                ByteBuffer udp = ipHeader(17, remoteAddress, Arrays.copyOfRange(p, 12, 16), 8 + answer.getLength());
                udp.putShort((short) remotePort).putShort((short) localPort)
                        .putShort((short) (8 + answer.getLength())).putShort((short) 0)
                        .put(answer.getData(), 0, answer.getLength());
                // 26 is the UDP checksum's offset: the 20-byte IP header + 6.
                writePacket(udp, 26);
            } catch (Exception e) {
                // Errors after the tunnel stopped come from sockets closed by closeTunnel and are
                // not printed.
                if (running) e.printStackTrace();
            } finally {
                if (socket != null) {
                    dnsSockets.remove(socket);
                    socket.close();
                }
            }
        });
    }

    private void writeTcp(byte[] from, int fromPort, byte[] to, int toPort, int seq, int ack, int flags,
            byte[] data, int length) {
        // A SYN carries the MSS option.
        int tcpHeader = (flags & SYN) != 0 ? 24 : 20;
        ByteBuffer packet = ipHeader(6, from, to, tcpHeader + length);
        // The data offset byte holds the header length in words in its high nibble: 20 << 2 =
        // 0x50, 24 << 2 = 0x60.
        packet.putShort((short) fromPort).putShort((short) toPort).putInt(seq).putInt(ack)
                .put((byte) (tcpHeader << 2)).put((byte) flags).putShort((short) WINDOW)
                .putShort((short) 0).putShort((short) 0);
        // Option kind 2, length 4, then the MSS value of 1460.
        if ((flags & SYN) != 0) packet.putShort((short) 0x0204).putShort((short) MSS);
        if (length > 0) packet.put(data, 0, length);
        // 36 is the TCP checksum's offset: the 20-byte IP header + 16.
        writePacket(packet, 36);
    }

    /**
     * Returns the buffer positioned just after the 20-byte header, ready for the TCP or UDP
     * header. The checksum is left 0 for writePacket.
     */
    private static ByteBuffer ipHeader(int protocol, byte[] from, byte[] to, int length) {
        ByteBuffer packet = ByteBuffer.allocate(20 + length);
        // Version 4, header 20 bytes, total length, id 0, don't fragment, TTL 64.
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (20 + length))
                .putShort((short) 0).putShort((short) 0x4000)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(from).put(to);
        return packet;
    }

    /**
     * Fills in the IPv4 checksum and the TCP/UDP checksum (at checksumAt, over the pseudo header)
     * and writes the packet to the interface.
     */
    private void writePacket(ByteBuffer packet, int checksumAt) {
        byte[] p = packet.array();
        // Summed over the 20-byte header while its own field is still 0.
        packet.putShort(10, checksum(sum(p, 0, 20)));
        // The pseudo header is the two addresses (8 bytes from 12), the protocol and the segment
        // length, followed by the segment, whose checksum field is still 0.
        packet.putShort(checksumAt, checksum(sum(p, 12, 8) + p[9] + (p.length - 20) + sum(p, 20, p.length - 20)));
        synchronized (outputLock) {
            // After closeTunnel the packet is dropped, so no write reaches a closed descriptor.
            if (!running) return;
            try {
                vpnOutput.write(p);
                // Counts whole packets written, headers included.
                bytesDown.addAndGet(p.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static int sum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            // Adds big-endian 16-bit words and pads an odd last byte with 0; e.g. bytes 01 02 03
            // give 0x0102 + 0x0300 = 0x0402.
            sum += (data[offset + i] & 0xff) << 8 | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
        }
        return sum;
    }

    private static short checksum(int sum) {
        // Folds carries back into the low 16 bits until none are left; e.g. 0x1FFFE becomes
        // 0xFFFF, whose complement is 0.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >>> 16);
        }
        return (short) ~sum;
    }
}
