// Stands in for the content CMS (auth, content, Magnus, beacons, noticeboard and asset hosting),
// which cannot be had here: a small HTTP server on localhost that serves a folder of sample data.
package uk.co.lanbetro.cmsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a data folder the way the app's requests expect:
 * <ul>
 * <li>POST /api/auth with {"instance","key"} answers {"data":{"token":...}}; the pair must match
 * the folder's auth.json when there is one, otherwise 401.</li>
 * <li>POST /api/&lt;name&gt; answers api/&lt;name&gt;.json, with a Bearer token from /api/auth (401
 * without one): api/content.json (generic content), api/beacons.json, api/noticeboard.json,
 * api/localisation/&lt;code&gt;.json.</li>
 * <li>GET /api/content answers api/magnus.json (the Magnus updater's plain GET, no token).</li>
 * <li>HEAD /api/&lt;name&gt; answers X-Last-Modified and Last-Modified, the file's modification time
 * (for /api/content the newer of content.json and magnus.json).</li>
 * <li>GET and HEAD of any other path answer that file of the folder (a folder's index.html), with
 * Last-Modified and Content-Length.</li>
 * </ul>
 * Start it with {@code java stubs/uk/co/lanbetro/cmsstub/CmsServer.java stubs/cms-data 8080}, or in
 * a test with {@link #start(File, int)} and {@link #stop()}.
 */
public class CmsServer {

    private static final Pattern JSON_STRING_FIELD = Pattern.compile("\"(instance|key)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final File mDataDir;
    private final HttpServer mServer;
    private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());

    private CmsServer(File dataDir, int port) throws IOException {
        mDataDir = dataDir.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /**
     * Starts serving dataDir on localhost:port and returns the running server.
     */
    public static CmsServer start(File dataDir, int port) throws IOException {
        CmsServer server = new CmsServer(dataDir, port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/cms-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(dataDir, port);
        System.out.println("CMS stand-in serving " + dataDir.getAbsolutePath() + " on http://localhost:" + port + "/");
    }

    // Answers
    // ---------------------------------------------

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);

        if (path.startsWith("/api/")) {
            String name = path.substring("/api/".length());
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            if (name.equals("auth") && method.equals("POST")) {
                answerAuth(exchange, body);
            } else if (method.equals("HEAD")) {
                answerDate(exchange, apiFiles(name));
            } else if (method.equals("POST")) {
                if (!hasValidToken(exchange)) {
                    send(exchange, 401, null, null);
                } else {
                    sendFile(exchange, apiFile(name + ".json"));
                }
            } else if (method.equals("GET") && name.equals("content")) {
                sendFile(exchange, apiFile("magnus.json"));
            } else {
                send(exchange, 405, null, null);
            }
        } else if (method.equals("GET") || method.equals("HEAD")) {
            File file = dataFile(path);
            if (file != null && file.isDirectory()) {
                file = new File(file, "index.html");
            }
            sendFile(exchange, file);
        } else {
            send(exchange, 405, null, null);
        }
    }

    /**
     * Any instance and key are taken unless the data folder has an auth.json naming the pair.
     */
    private void answerAuth(HttpExchange exchange, String body) throws IOException {
        String[] credentials = credentials(body);
        if (credentials[0] == null || credentials[1] == null) {
            send(exchange, 400, null, null);
            return;
        }
        File authFile = new File(mDataDir, "auth.json");
        if (authFile.exists()) {
            String[] expected = credentials(new String(readFile(authFile), StandardCharsets.UTF_8));
            if (!credentials[0].equals(expected[0]) || !credentials[1].equals(expected[1])) {
                send(exchange, 401, null, null);
                return;
            }
        }

        String token = UUID.randomUUID().toString();
        mTokens.add(token);
        byte[] answer = ("{\"data\":{\"token\":\"" + token + "\"}}").getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "application/json", answer);
    }

    /**
     * The "instance" and "key" strings of a JSON object, null where missing.
     */
    private static String[] credentials(String json) {
        String[] result = new String[2];
        Matcher matcher = JSON_STRING_FIELD.matcher(json);
        while (matcher.find()) {
            result[matcher.group(1).equals("instance") ? 0 : 1] = matcher.group(2);
        }
        return result;
    }

    /**
     * The newest modification time of the files that exist; 404 when none does.
     */
    private void answerDate(HttpExchange exchange, File[] files) throws IOException {
        long lastModified = 0;
        for (File file : files) {
            if (file != null && file.isFile()) {
                lastModified = Math.max(lastModified, file.lastModified());
            }
        }
        if (lastModified == 0) {
            send(exchange, 404, null, null);
            return;
        }
        String date = httpDate(lastModified);
        exchange.getResponseHeaders().set("X-Last-Modified", date);
        exchange.getResponseHeaders().set("Last-Modified", date);
        send(exchange, 200, "application/json", null);
    }

    private File[] apiFiles(String name) {
        if (name.equals("content")) {
            return new File[]{apiFile("content.json"), apiFile("magnus.json")};
        }
        return new File[]{apiFile(name + ".json")};
    }

    private File apiFile(String name) {
        return dataFile("/api/" + name);
    }

    private boolean hasValidToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                && mTokens.contains(authorization.substring("Bearer ".length()).trim());
    }

    /**
     * A file of the data folder, or null when the path leaves it.
     */
    private File dataFile(String path) {
        try {
            File file = new File(mDataDir, path).getCanonicalFile();
            if (!file.getPath().startsWith(mDataDir.getPath())) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * GET sends the file; HEAD sends only its headers, with the length the GET would have.
     */
    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified()));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
            send(exchange, 200, contentType(file), null);
        } else {
            send(exchange, 200, contentType(file), readFile(file));
        }
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        if (body == null || exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // Helpers
    // ---------------------------------------------

    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static String contentType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".kml")) return "application/vnd.google-earth.kml+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAllBytes(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
