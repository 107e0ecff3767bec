// Stand-in for the app's update server, not the server itself: it serves the version info that
// AutoUpdater reads ({"versionCode":…,"versionName":…,"apkUrl":…} at /version.json) and the APK
// file it names (/app.apk).
// Run: java stubs/UpdateServer.java PORT VERSION_CODE APK_FILE
// then point AutoUpdater.checkUrl at http://127.0.0.1:PORT/version.json
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UpdateServer {
    private final HttpServer http;

    public UpdateServer(int port, int versionCode, byte[] apk) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/version.json", exchange -> {
            String url = "http://127.0.0.1:" + port() + "/app.apk";
            reply(exchange, ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode
                    + ".0\",\"apkUrl\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/app.apk", exchange -> reply(exchange, apk));
        http.start();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String versionUrl() {
        return "http://127.0.0.1:" + port() + "/version.json";
    }

    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Files.readAllBytes(Paths.get(args[2])));
        System.out.println("update server on " + server.versionUrl());
    }
}
