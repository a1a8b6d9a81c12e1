package org.galdera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the release server (its API host, the download page host and the asset host),
 * which can't be reached here. It serves a folder of release files on loopback: the tag's JSON is
 * built from the files present, with ETag and 304; the download URL answers 302 to the asset
 * host, which serves the bytes. The app's fixed https URLs for those hosts reach it through a URL
 * handler installed when a run starts it; any other host is unknown.
 */
public final class ReleaseServer implements AutoCloseable {
    private static final String API_HOST = "api.github.com";
    private static final String PAGE_HOST = "github.com";
    private static final String ASSET_HOST = "release-assets.githubusercontent.com";
    private static final List<String> HOSTS = Arrays.asList(API_HOST, PAGE_HOST, ASSET_HOST);
    private static final String REPOSITORY = "sample-owner/sma3-recomp-android";
    private static final String TAG = "Descarga";
    /** Shared through a system property, because each Robolectric sandbox loads this class anew. */
    private static final String PORT = "release-stand-in.port";

    private final HttpServer server;
    private final File folder;

    private ReleaseServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves the files of {@code folder} as the release; no folder means no release. */
    public static ReleaseServer start(File folder) throws IOException {
        ReleaseServer value = new ReleaseServer(folder);
        System.setProperty(PORT, Integer.toString(value.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Route() : null);
        } catch (Error alreadyInstalled) {
            // Installed by an earlier run in this JVM; it reads the port from the property.
        }
        return value;
    }

    @Override
    public void close() {
        System.clearProperty(PORT);
        server.stop(0);
    }

    /** Sends requests for the release hosts to the server, prefixing the path with the host. */
    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty(PORT);
            if (port == null || !HOSTS.contains(url.getHost())) throw new UnknownHostException(url.getHost());
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                    Integer.parseInt(port), "/" + url.getHost() + url.getFile()).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() { return 443; }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String release = "/" + API_HOST + "/repos/" + REPOSITORY + "/releases/tags/" + TAG;
            String download = "/" + PAGE_HOST + "/" + REPOSITORY + "/releases/download/" + TAG + "/";
            String asset = "/" + ASSET_HOST + "/" + TAG + "/";
            if (path.equals(release) && folder.isDirectory()) {
                byte[] body = metadata().getBytes(StandardCharsets.UTF_8);
                String etag = "\"" + sha256(body) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    send(exchange, "application/json", body);
                }
            } else if (path.startsWith(download) && file(path.substring(download.length())) != null) {
                exchange.getResponseHeaders().set("Location",
                        "https://" + ASSET_HOST + "/" + TAG + "/" + path.substring(download.length()));
                exchange.sendResponseHeaders(302, -1);
            } else if (path.startsWith(asset) && file(path.substring(asset.length())) != null) {
                send(exchange, "application/octet-stream",
                        Files.readAllBytes(file(path.substring(asset.length())).toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private File file(String name) {
        File value = new File(folder, name);
        return !name.contains("/") && value.isFile() ? value : null;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** The tag as the API describes it, one uploaded asset per file; ids come from the digests. */
    private String metadata() throws IOException {
        try {
            JSONArray assets = new JSONArray();
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                String digest = sha256(Files.readAllBytes(file.toPath()));
                assets.put(new JSONObject().put("id", Long.parseLong(digest.substring(0, 12), 16))
                        .put("name", file.getName()).put("size", file.length()).put("state", "uploaded")
                        .put("digest", "sha256:" + digest).put("browser_download_url",
                                "https://" + PAGE_HOST + "/" + REPOSITORY + "/releases/download/" + TAG
                                        + "/" + file.getName()));
            }
            return new JSONObject().put("tag_name", TAG).put("draft", false).put("assets", assets).toString();
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder value = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes))
                value.append(String.format("%02x", item & 0xff));
            return value.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
