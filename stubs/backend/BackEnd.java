// Stand-in for the SDK's back end (the balancer and the worker) on this machine.
// Run: java stubs/backend/BackEnd.java PORT APPLICATION_KEY SECRET_KEY [SEND_COUNT] [SESSION_DELAY]
// - a request with f=get_worker_server_url_v3 from the known key, signed with the secret key, is
//   answered with the config: this server as the worker, its send count and session delay;
// - a signed POST to /core from the known key: its body is printed as one line, answer 200;
// - a bad key or signature: 403;
// - any other POST (a Unity game's request) is un-gzipped, printed, answer 200.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class BackEnd {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? Integer.parseInt(args[3]) : 10,
                args.length > 4 ? Integer.parseInt(args[4]) : 20, System.out);
        System.out.println("back end listening on http://127.0.0.1:" + args[0] + "/web");
    }

    public static HttpServer start(int port, final String appKey, final String secret,
                                   final int sendCount, final int sessionDelay, final PrintStream out) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final String address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            TreeMap<String, String> params = query(exchange);
            String path = exchange.getRequestURI().getPath();
            boolean config = "get_worker_server_url_v3".equals(params.get("f"));
            if (config || path.equals("/core")) {
                if (!appKey.equals(params.get("id")) || !signed(params, body, secret)) {
                    out.println("403 " + path + " " + params);
                    answer(exchange, 403, "");
                } else if (config) {
                    answer(exchange, 200, "{\"result\":1,\"worker\":\"" + address + "\",\"timeForRequest\":60"
                            + ",\"countForRequest\":" + sendCount + ",\"eventParamsCount\":20"
                            + ",\"sessionDelay\":" + sessionDelay + ",\"configVersion\":\"1\"}");
                } else {
                    out.println("core uid=" + params.get("uid") + " " + new String(body, StandardCharsets.UTF_8));
                    answer(exchange, 200, "");
                }
            } else {
                out.println("game " + path + " " + new String(readAll(new GZIPInputStream(
                        new java.io.ByteArrayInputStream(body))), StandardCharsets.UTF_8));
                answer(exchange, 200, "");
            }
        });
        server.start();
        return server;
    }

    private static boolean signed(TreeMap<String, String> params, byte[] body, String secret) {
        String signature = params.remove("s");
        StringBuilder text = new StringBuilder();
        for (java.util.Map.Entry<String, String> param : params.entrySet()) {
            text.append(param.getKey()).append('=').append(param.getValue());
        }
        text.append(new String(body)).append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static TreeMap<String, String> query(HttpExchange exchange) throws IOException {
        TreeMap<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
