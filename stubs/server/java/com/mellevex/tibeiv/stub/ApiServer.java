// Stand-in for the app's API server (service.example, vpn-service.example, api.example): answers
// POST /api.php (act init / get / feedback) from the data files in stubs/server/data and serves
// /html/privacy.html over HTTPS, with a self-signed certificate for those names that keytool makes
// once per JVM. Reached through the JVM proxy settings https.proxyHost/https.proxyPort: port() is a
// proxy that answers CONNECT and joins the client to the HTTPS server.
package com.mellevex.tibeiv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Starts an HTTPS server on a free loopback port, then a plain proxy socket on the requested port
 * whose accept loop hands each client to its own daemon thread; that thread skips the CONNECT head
 * up to the blank line and copies bytes both ways to the HTTPS server. An /api.php call must be a
 * POST with the package header and a form field named data holding Base64 JSON; a refusal comes
 * back as a nonzero code with msg, success as code 0 with data. Feedback goes into a synchronized
 * list that feedback() copies out, and is also appended to a file when the property is set.
 */
public final class ApiServer {
    /** The header value every request must carry: the app's package name. */
    public static final String PACKAGE_NAME = "com.speedvpn.tibei";
    /** System property: a folder to which each feedback is also appended as feedback.jsonl. */
    public static final String FEEDBACK_DIR_PROPERTY = "apiserver.feedbackDir";

    private static final char[] STORE_PASSWORD = "apiserver".toCharArray();
    private static SSLContext tls;

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final Path dataDir;
    private final List<JSONObject> feedback = new ArrayList<>();

    private ApiServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    /** The TLS context of every ApiServer in this JVM; it also trusts their certificate. */
    public static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        try {
            Path store = Files.createTempDirectory("apiserver").resolve("tls.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "api", "-keyalg", "EC", "-validity", "3650", "-dname", "CN=api.example",
                    "-ext", "SAN=dns:api.example,dns:service.example,dns:vpn-service.example",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(STORE_PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store.toFile())) {
                keys.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, STORE_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls = context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static ApiServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/data"));
    }

    public static ApiServer start(int port, Path dataDir) throws IOException {
        return new ApiServer(port, dataDir);
    }

    /** The proxy port, which the JVM's https.proxyPort names. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Reads the CONNECT request's head, answers 200 and passes the bytes both ways. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b) {
                if ((b = in.read()) < 0) return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> pipe(upstream, client));
            pipe(client, upstream);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the client or the server went away
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "ApiServer");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    /** The feedback requests received so far (the decoded JSON objects). */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("/api.php".equals(path)) {
                reply(ex, 200, "application/json; charset=utf-8", api(ex).toString());
            } else if ("/html/privacy.html".equals(path)) {
                reply(ex, 200, "text/html; charset=utf-8", read("privacy.html"));
            } else {
                reply(ex, 404, "text/plain; charset=utf-8", "Not Found");
            }
        } catch (NoSuchFileException e) {
            reply(ex, 404, "text/plain; charset=utf-8", "Not Found");
        } catch (Exception e) {
            reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private JSONObject api(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) return refuse(1, "POST only");
        if (!PACKAGE_NAME.equals(ex.getRequestHeaders().getFirst("X-requested-with"))) {
            return refuse(2, "bad client");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request;
        try {
            String data = form(body).get("data");
            if (data == null) return refuse(3, "no data");
            request = new JSONObject(new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return refuse(3, "bad data");
        }
        switch (request.optString("act")) {
            case "init":
                return ok(new JSONObject(read("init.json")));
            case "get":
                return ok(new JSONObject(read("servers.json")));
            case "feedback":
                if (!request.has("stars") && !request.has("content")) return refuse(5, "empty feedback");
                store(request);
                return ok(new JSONObject());
            default:
                return refuse(4, "unknown act");
        }
    }

    private synchronized void store(JSONObject request) throws IOException {
        feedback.add(request);
        String dir = System.getProperty(FEEDBACK_DIR_PROPERTY);
        if (dir != null && !dir.isEmpty()) {
            Files.createDirectories(Paths.get(dir));
            Files.writeString(Paths.get(dir, "feedback.jsonl"), request + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private String read(String name) throws IOException {
        return Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8);
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject refuse(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: ApiServer [port [dataDir]]; prints the port it listens on and keeps running. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer api = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("ApiServer proxy (https.proxyHost/https.proxyPort) on 127.0.0.1:" + api.port());
    }
}
