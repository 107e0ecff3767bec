// Stand-in for an ECS-… smoke-guard device, not the device itself: it answers the app's 0249
// device-info request over UDP with its settings, prints every other message it is sent, sends a
// 0250 alarm to the app when told (a line on standard input, or sendAlarm from a test), and serves
// its own page over HTTP, which the app's portal check sees as a portal.
// Run: java stubs/DeviceStub.java [key=value …] (keys: see DEFAULTS)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings come from DEFAULTS, each overridden by a same-named key=value pair (other keys are
 * ignored), and the UDP socket and HTTP server bind only to the loopback address on the configured
 * ports. A daemon thread reads datagrams until close shuts the socket, pulling quoted string
 * fields out with a regular expression. Replies and alarms are JSON strings carrying an increasing
 * message id shared by all instances and the last six characters of the password, so a password
 * shorter than six characters makes message throw.
 */
public class DeviceStub {
    static final String[][] DEFAULTS = {
            {"mac", "A0B1C2D3E4F5"}, {"password", "ecs12345678"}, {"dev_state", "1"}, {"net_state", "1"},
            {"mqtt_host", "127.0.0.1"}, {"mqtt_sub", "enkv-ai/dev/sub"}, {"mqtt_pub", "enkv-ai/dev/pub"},
            {"udp_host", "127.0.0.1"}, {"udp_port", "8066"}, {"http_port", "8068"}, {"app", "127.0.0.1:8067"}};
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, String> settings = new HashMap<>();
    private final DatagramSocket udp;
    private final HttpServer http;
    private static final AtomicLong MSG_ID = new AtomicLong(System.currentTimeMillis());
    /** Every message other than the 0249 request, as received. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public DeviceStub(Map<String, String> given) throws Exception {
        for (String[] d : DEFAULTS) settings.put(d[0], given.getOrDefault(d[0], d[1]));
        udp = new DatagramSocket(Integer.parseInt(settings.get("udp_port")), InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.get("http_port"))), 0);
        http.createContext("/", exchange -> {
            byte[] page = ("<html><body>" + settings.get("mac") + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        http.start();
        Thread t = new Thread(this::receiveLoop);
        t.setDaemon(true);
        t.start();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    private String message(String tMac, String d) {
        String password = settings.get("password");
        return "{\"f_mac\":\"" + settings.get("mac") + "\",\"t_mac\":\"" + tMac + "\",\"M\":\"" + MSG_ID.incrementAndGet()
                + "\",\"D\":\"" + d + "\",\"P\":\"" + password.substring(password.length() - 6) + "\"}";
    }

    private void receiveLoop() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Map<String, String> fields = new HashMap<>();
                for (Matcher m = FIELD.matcher(msg); m.find(); ) fields.put(m.group(1), m.group(2));
                if ("0249".equals(fields.get("D"))) {
                    String d = String.join(",", "0249", settings.get("mac"), settings.get("dev_state"), settings.get("net_state"),
                            settings.get("mqtt_host"), settings.get("mqtt_sub"), settings.get("mqtt_pub"), settings.get("udp_host"));
                    send(message(fields.getOrDefault("f_mac", "000000000000"), d), packet.getSocketAddress());
                } else {
                    System.out.println("received: " + msg);
                    received.add(msg);
                }
            } catch (Exception e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private void send(String msg, java.net.SocketAddress to) throws Exception {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(data, data.length, to));
    }

    /** Sends a 0250 alarm with this text to the app's UDP port. */
    public void sendAlarm(String text) throws Exception {
        String[] app = settings.get("app").split(":");
        send(message("000000000000", "0250," + text), new InetSocketAddress(app[0], Integer.parseInt(app[1])));
    }

    public void close() {
        udp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> given = new HashMap<>();
        for (String arg : args) given.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        DeviceStub device = new DeviceStub(given);
        System.out.println("device " + device.settings + " ready; type an alarm text to send a 0250 alarm");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isEmpty()) device.sendAlarm(line);
        }
        device.close();
    }
}
