package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in plugin update server on 127.0.0.1, serving a folder of "<name>-<a.b.c>.apk" files.
 * A POST to /update with "pln" and "plv" gets {"url", "v", "md5", "fs"} for the newest file of
 * that name strictly newer than "plv", or {}; GET /apk/<file> serves the file.
 * Run alone: java stubs/server/UpdateServer.java <port> <folder> [force]
 */
public final class UpdateServer {

    public final HttpServer http;
    private final File folder;
    /** Sets "fs": 1 in the answers. */
    public volatile boolean forceUpdate;
    /** The parameters of the latest update request. */
    public volatile Map<String, String> lastParams;

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder.getAbsoluteFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/update", this::update);
        http.createContext("/apk/", this::download);
        http.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        lastParams = params;
        String prefix = params.get("pln") + "-";
        File newest = null;
        int[] best = parse(params.get("plv"));
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.startsWith(prefix) && name.endsWith(".apk")) {
                int[] version = parse(name.substring(prefix.length(), name.length() - 4));
                if (version != null && (best == null || compare(version, best) > 0)) {
                    best = version;
                    newest = file;
                }
            }
        }
        String answer = "{}";
        if (newest != null) {
            answer = "{\"url\":\"" + getAddress() + "/apk/" + newest.getName() + "\",\"v\":\""
                    + best[0] + "." + best[1] + "." + best[2] + "\",\"md5\":\"" + md5(newest)
                    + "\",\"fs\":" + (forceUpdate ? 1 : 0) + "}";
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/apk/".length()));
        if (file.isFile() && file.getParentFile().equals(folder)) {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** "a.b.c" as three numbers, or null. */
    private static int[] parse(String version) {
        if (version == null || !version.matches("\\d+\\.\\d+\\.\\d+")) {
            return null;
        }
        String[] parts = version.split("\\.");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        server.forceUpdate = args.length > 2 && "force".equals(args[2]);
        System.out.println("Update server at " + server.getAddress() + "/update serving " + args[1]);
    }
}
