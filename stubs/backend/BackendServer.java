// Stands in for the VPN backend: the SDK's HTTP API on 127.0.0.1:18080 and the OpenVPN/IPsec ping peers of its servers.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A small working backend kept in memory: users and their VIP time, redeem codes, a server list
 * on loopback addresses whose OpenVPN ports answer the hard-reset ping (after each server's delay),
 * and the ping results and connection logs it was sent. Start it with {@link #start()}.
 */
public class BackendServer {
    public static final int PORT = 18080;
    public static final int UDP_PORT = 11194, TCP_PORT = 11443, KEYED_UDP_PORT = 15353, KEYED_TCP_PORT = 18443;
    public static final String OBSCURE_KEY = "k3y";
    private static final long HOUR = 3600000L;
    private static final long REWARD_MS = 2 * HOUR;

    /** While set, every API call answers 401. */
    public static volatile boolean unauthorized;

    private static final Map<Integer, User> users = new HashMap<>();
    private static final Map<String, Integer> codes = new HashMap<>();
    private static final Map<String, List<String>> received = new HashMap<>();
    private static final List<Server> servers = new ArrayList<>();
    private static final Random random = new Random();
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static boolean started;

    private static class User {
        int id;
        String token;
        long expireTime;
    }

    private static class Server {
        String country, host, city;
        int delayMs, load, type;
        boolean vip, alive;

        Server(String country, String host, String city, int delayMs, int load, int type, boolean vip, boolean alive) {
            this.country = country;
            this.host = host;
            this.city = city;
            this.delayMs = delayMs;
            this.load = load;
            this.type = type;
            this.vip = vip;
            this.alive = alive;
        }
    }

    /** Starts the HTTP API and the ping peers once; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        servers.add(new Server("US", "127.0.0.1", "", 10, 100, 3, false, true));
        servers.add(new Server("DE", "127.0.0.2", "", 40, 100, 3, false, true));
        servers.add(new Server("JP", "127.0.0.3", "", 80, 100, 3, false, true));
        servers.add(new Server("GB", "127.0.0.4", "", 20, 50, 3, true, true));
        servers.add(new Server("US", "127.0.0.1", "", 0, 100, 4, false, true));
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            http.setExecutor(pool);
            http.start();
        } catch (IOException e) {
            System.err.println("backend: port " + PORT + " is taken, the server there answers: " + e);
        }
        for (Server server : servers) {
            if (server.alive && server.type == 3) {
                udpPeer(server, UDP_PORT, null);
                udpPeer(server, KEYED_UDP_PORT, OBSCURE_KEY);
                tcpPeer(server, TCP_PORT, null);
                tcpPeer(server, KEYED_TCP_PORT, OBSCURE_KEY);
            } else if (server.alive && server.type == 4) {
                tcpPeer(server, 80, null);
            }
        }
    }

    /** Lists one more OpenVPN server, on a loopback address where none of its ports answer. */
    public static synchronized String addDeadServer(String country) {
        String host = "127.0.0." + (200 + servers.size());
        servers.add(new Server(country, host, "", 0, 500, 3, false, false));
        return host;
    }

    /** Holds a redeem code worth the given hours; each code can be used once. */
    public static synchronized void addCode(String code, int hours) {
        codes.put(code, hours);
    }

    /** The request bodies received on a path, e.g. "/stat/ping" or "/stat/conn". */
    public static synchronized List<String> received(String path) {
        List<String> list = received.get(path);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readAll(exchange.getRequestBody());
        try {
            if (path.equals("/speedtest")) {
                Matcher m = Pattern.compile("bytes=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
                reply(exchange, 200, "application/octet-stream", new byte[m.find() ? Integer.parseInt(m.group(1)) : 0]);
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                reply(exchange, 200, "image/png", png(path.hashCode()));
            } else if (unauthorized) {
                json(exchange, 401, "{\"errcode\":401,\"message\":\"unauthorized\"}");
            } else {
                synchronized (BackendServer.class) {
                    List<String> list = received.get(path);
                    if (list == null) received.put(path, list = new ArrayList<>());
                    list.add(body);
                    api(exchange, path, body);
                }
            }
        } catch (RuntimeException e) {
            json(exchange, 500, "{\"errcode\":500,\"message\":\"" + e + "\"}");
        }
    }

    private static void api(HttpExchange exchange, String path, String body) throws IOException {
        long now = System.currentTimeMillis();
        User user = users.get((int) number(body, "user_id"));
        if (path.equals("/activate")) {
            user = new User();
            user.id = 1000 + users.size() + 1;
            user.token = UUID.randomUUID().toString();
            users.put(user.id, user);
            json(exchange, 200, "{\"user_id\":" + user.id + ",\"user_token\":\"" + user.token + "\",\"activate_at\":\""
                    + new java.util.Date(now) + "\",\"vip_info\":" + vipInfo(user, now) + "}");
        } else if (path.equals("/servers")) {
            json(exchange, 200, serverList());
        } else if (path.equals("/order/verify")) {
            json(exchange, 200, "{\"code\":3,\"message\":\"unknown order\"}");
        } else if (path.equals("/stat/ping") || path.equals("/stat/conn")) {
            json(exchange, 200, "{\"code\":0}");
        } else if (user == null) {
            json(exchange, 401, "{\"errcode\":401,\"message\":\"unknown user\"}");
        } else if (path.equals("/user/remain")) {
            json(exchange, 200, vipInfo(user, now));
        } else if (path.equals("/vip/redeem") || path.equals("/vip/reward")) {
            long addition;
            if (path.equals("/vip/reward")) {
                addition = REWARD_MS;
            } else {
                Integer hours = codes.remove(string(body, "code"));
                if (hours == null) {
                    json(exchange, 422, "{\"errcode\":422,\"message\":\"This code is not valid.\"}");
                    return;
                }
                addition = hours * HOUR;
            }
            user.expireTime = Math.max(user.expireTime, now) + addition;
            json(exchange, 200, "{\"expire_at_ms\":" + user.expireTime + ",\"response_at_ms\":" + now
                    + ",\"reward\":{\"addition_ms\":" + addition + "}}");
        } else {
            json(exchange, 404, "{\"errcode\":404,\"message\":\"no such path\"}");
        }
    }

    private static String vipInfo(User user, long now) {
        return "{\"expire_time\":" + user.expireTime + ",\"auto_renewing\":false,\"request_time\":" + now + ",\"product_id\":null}";
    }

    private static String serverList() {
        StringBuilder free = new StringBuilder(), vip = new StringBuilder();
        for (Server server : servers) {
            StringBuilder out = server.vip ? vip : free;
            out.append(out.length() > 0 ? "," : "").append(String.format("{\"country\":\"%s\",\"host_ip\":\"%s\",\"server_load\":%d,\"city\":\"%s\",\"service_type\":%d}",
                    server.country, server.host, server.load, server.city, server.type));
        }
        return "{\"config\":{\"connect_priority\":[3],\"ipsec\":{\"eap_user\":\"eap\",\"eap_passwd\":\"eap-secret\"},"
                + "\"openvpn\":{\"ports\":{\"tcp\":[" + TCP_PORT + "],\"udp\":[" + UDP_PORT + "]},"
                + "\"prior_ports\":{\"obscure-key\":\"" + OBSCURE_KEY + "\",\"tcp\":[" + KEYED_TCP_PORT + "],\"udp\":[" + KEYED_UDP_PORT + "]}}},"
                + "\"servers\":[" + free + "],\"vip_servers\":[" + vip + "]}";
    }

    private static long number(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(body);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    private static String string(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static void json(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, "application/json; charset=UTF-8", text.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /** A 48x48 PNG of one colour taken from the seed. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = seed & 0x7f7f7f | 0x404040;
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The answer to a client's P_CONTROL_HARD_RESET_CLIENT_V2 (0x38, session id, 5 zero bytes):
     * P_CONTROL_HARD_RESET_SERVER_V2, own session id, one ACK of packet 0 for the client's session
     * id, packet id 0. Keyed ports XOR both packets with the key from their first byte.
     */
    private static byte[] answer(byte[] request, int length, String key) {
        byte[] in = xor(java.util.Arrays.copyOf(request, length), key);
        if (length < 14 || in[0] != 0x38) return null;
        byte[] out = new byte[26];
        out[0] = 0x40;
        for (int i = 1; i < 9; i++) out[i] = (byte) random.nextInt();
        out[9] = 1;
        System.arraycopy(in, 1, out, 14, 8);
        return xor(out, key);
    }

    private static byte[] xor(byte[] data, String key) {
        for (int i = 0; key != null && i < data.length; i++) data[i] ^= (byte) key.charAt(i % key.length());
        return data;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private static void udpPeer(final Server server, final int port, final String key) {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(server.host), port));
        } catch (IOException e) {
            System.err.println("backend: no UDP peer on " + server.host + ":" + port + ": " + e);
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                        socket.receive(packet);
                        final byte[] out = answer(packet.getData(), packet.getLength(), key);
                        if (out == null) continue;
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                sleep(server.delayMs);
                                try {
                                    socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                                } catch (IOException ignored) {
                                }
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    /** OpenVPN over TCP frames each packet with a 2-byte length; port 80 only accepts. */
    private static void tcpPeer(final Server server, final int port, final String key) {
        final ServerSocket listener;
        try {
            listener = new ServerSocket(port, 50, InetAddress.getByName(server.host));
        } catch (IOException e) {
            System.err.println("backend: no TCP peer on " + server.host + ":" + port + ": " + e);
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = listener.accept();
                    } catch (IOException e) {
                        return;
                    }
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DataInputStream in = new DataInputStream(socket.getInputStream());
                                // Buffered, so the length prefix and the packet leave in one write, as one frame.
                                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                                while (true) {
                                    byte[] packet = new byte[in.readUnsignedShort()];
                                    in.readFully(packet);
                                    byte[] reply = answer(packet, packet.length, key);
                                    if (reply == null) break;
                                    sleep(server.delayMs);
                                    out.writeShort(reply.length);
                                    out.write(reply);
                                    out.flush();
                                }
                            } catch (IOException ignored) {
                            }
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    });
                }
            }
        });
    }
}
