/*
 * Routes each request by an exact "METHOD /path" key, after trimming trailing slashes, to a
 * handler registered by the API modules, and runs that handler while holding the store's lock, so
 * handler calls never overlap. The reply is always HTTP 200; errors show only in the JSON
 * envelope's code. A request with no handler falls back first to stored assets for GET or HEAD,
 * then to the upload handler. After that it gets 405 if the path is registered under the other of
 * GET and POST, and 404 otherwise.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the app's backend (stand-in: the real server cannot be had). Answers the
 * endpoints of com.draratro.android.http.APIService under their paths and verbs with the envelope
 * {code, message, data, requestId}, serves the packages and images it hands out, and takes the
 * object-storage uploads (Aliyun OSS PutObject) of the STS token it gives. Loopback only.
 * Seed data: stubs/server/data (or the directory in -Dtuding.server.data).
 * Run alone: java -cp <gson + classes> stubserver.StubServer [port]
 */
public final class StubServer {

    /** An API call: returns the envelope's data (null for none) or throws ApiError. */
    interface Api {
        Object handle(Req r) throws Exception;
    }

    /** Where the modules put their endpoints. */
    static final class Router {
        final Map<String, Api> apis = new HashMap<>();

        void get(String path, Api api) {
            apis.put("GET " + normalize(path), api);
        }

        void post(String path, Api api) {
            apis.put("POST " + normalize(path), api);
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Store mStore;
    private final Router mRouter = new Router();
    private final Oss mOss;
    private final String mBaseUrl;

    private StubServer(HttpServer server, Path dataDir) {
        mServer = server;
        mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        mStore = new Store(dataDir, mBaseUrl);
        PosterApi poster = new PosterApi(mStore);
        poster.register(mRouter);
        new AccountApi(mStore).register(mRouter);
        new AppApi(mStore).register(mRouter);
        new CommunityApi(mStore, poster).register(mRouter);
        mOss = new Oss(mStore);
        mOss.register(mRouter);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(mExecutor);
        server.createContext("/", this::serve);
    }

    /** Starts on 127.0.0.1 at the port (0 = any free port). */
    public static StubServer start(int port) {
        try {
            System.setProperty("java.awt.headless", "true");
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StubServer server = new StubServer(http, findDataDir());
            http.start();
            System.out.println("[stubserver] listening on " + server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the replacement server", e);
        }
    }

    /** The API base URL, ending in "/" as Retrofit needs, e.g. http://127.0.0.1:40123/ */
    public String baseUrl() {
        return mBaseUrl;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer server = start(port);
        System.out.println("[stubserver] run the app with -Dtuding.api.base_url=" + server.baseUrl());
        Thread.currentThread().join();
    }

    private static Path findDataDir() {
        String set = System.getProperty("tuding.server.data");
        if (set != null && !set.isEmpty()) {
            return Paths.get(set);
        }
        Path dir = Paths.get("").toAbsolutePath();
        try {
            Path code = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path p : new Path[]{dir, code}) {
                for (Path q = p; q != null; q = q.getParent()) {
                    Path candidate = q.resolve("stubs/server/data");
                    if (Files.isDirectory(candidate)) {
                        return candidate;
                    }
                }
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // fall through
        }
        return dir.resolve("stubs/server/data");
    }

    static String normalize(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String method = ex.getRequestMethod();
            String path = normalize(ex.getRequestURI().getPath());
            Req req = new Req(method, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body, mStore);
            Api api = mRouter.apis.get(method + " " + path);
            if (api != null) {
                answer(ex, req, api);
                return;
            }
            if (("GET".equals(method) || "HEAD".equals(method)) && serveFile(ex, path)) {
                return;
            }
            if (mOss.handle(ex, req)) {
                return;
            }
            boolean otherVerb = mRouter.apis.containsKey(("GET".equals(method) ? "POST " : "GET ") + path);
            plain(ex, otherVerb ? 405 : 404, otherVerb ? "method not allowed" : "not found");
        } catch (RuntimeException e) {
            e.printStackTrace();
            plain(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, Req req, Api api) throws IOException {
        JsonObject envelope = new JsonObject();
        String requestId = req.headers.getFirst("qr-request-id");
        if (requestId == null || requestId.isEmpty()) {
            requestId = UUID.randomUUID().toString();
        }
        try {
            Object data;
            synchronized (mStore) {
                data = api.handle(req);
            }
            envelope.addProperty("code", 200);
            envelope.addProperty("message", "success");
            if (data != null) {
                envelope.add("data", Json.el(data));
            }
        } catch (ApiError e) {
            envelope.addProperty("code", e.code);
            envelope.addProperty("message", e.getMessage());
            if (e.data != null) {
                envelope.add("data", e.data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            envelope.addProperty("code", 500);
            envelope.addProperty("message", "服务器开小差了: " + e);
        }
        envelope.addProperty("requestId", requestId);
        System.out.println("[stubserver] " + req.method + " " + req.path + " -> " + envelope.get("code"));
        send(ex, 200, "application/json; charset=utf-8", Json.GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private boolean serveFile(HttpExchange ex, String path) throws IOException {
        Assets.Blob blob = mStore.assets.get(path);
        if (blob == null) {
            return false;
        }
        ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
        send(ex, 200, blob.type, blob.data);
        return true;
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    static void plain(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
