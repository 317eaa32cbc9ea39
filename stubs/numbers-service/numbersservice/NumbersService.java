// Stand-in for the app's numbers back end (ported-number operators and spam complaints), JDK only.
// Run: java stubs/numbers-service/numbersservice/NumbersService.java <port> stubs/numbers-service/mnp.txt
package numbersservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * GET /mnp?phone=N   200 operator name (text/plain UTF-8), or 404 if N is not in the data file.
 * GET /spam?phone=N  200 lines "type:count" for types with complaints, sorted by type; empty if none.
 * PUT /spam          form fields phone, type (0..8; 0, no complaint, is not reported), optional user: 200 once counted, 400 if invalid.
 * Anything else 404; unexpected errors 500.
 *
 * Numbers are normalised by keeping only digits and then the last 10 of them, so "+79161234567",
 * "79161234567", "89161234567" and "9161234567" are the same number. Shorter numbers are kept whole.
 * The data file holds UTF-8 lines "number;operator"; blank lines and lines starting with # are skipped.
 * Complaints are kept in memory only.
 */
public final class NumbersService {

    private final Map<String, String> operators;
    private final Map<String, int[]> complaints = new HashMap<String, int[]>();

    private NumbersService(Map<String, String> operators) {
        this.operators = operators;
    }

    public static HttpServer start(int port, File data) throws IOException {
        final NumbersService service = new NumbersService(load(data));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> service.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: NumbersService <port> <mnp data file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        InetSocketAddress address = server.getAddress();
        System.out.println("listening on http://" + address.getHostString() + ":" + address.getPort() + "/");
    }

    static String normalize(String phone) {
        if (phone == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (char c : phone.toCharArray()) {
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits.toString();
    }

    private static Map<String, String> load(File data) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            line = line.replace("\uFEFF", "").trim();
            int semicolon = line.indexOf(';');
            if (line.isEmpty() || line.startsWith("#") || semicolon < 0) {
                continue;
            }
            String number = normalize(line.substring(0, semicolon));
            String operator = line.substring(semicolon + 1).trim();
            if (!number.isEmpty() && !operator.isEmpty()) {
                map.put(number, operator);
            }
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if ("GET".equals(method) && "/mnp".equals(path)) {
                String operator = operators.get(normalize(query.get("phone")));
                if (operator == null) {
                    send(exchange, 404, "");
                } else {
                    send(exchange, 200, operator);
                }
            } else if ("GET".equals(method) && "/spam".equals(path)) {
                send(exchange, 200, spamReport(normalize(query.get("phone"))));
            } else if ("PUT".equals(method) && "/spam".equals(path)) {
                Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                String phone = normalize(form.get("phone"));
                int type = parseType(form.get("type"));
                if (phone.isEmpty() || type < 0) {
                    send(exchange, 400, "phone and type (0..8) are required\n");
                } else {
                    synchronized (complaints) {
                        int[] counts = complaints.get(phone);
                        if (counts == null) {
                            counts = new int[9];
                            complaints.put(phone, counts);
                        }
                        counts[type]++;
                    }
                    send(exchange, 200, "");
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "");
            } catch (IOException ignored) {
                // headers may already be sent
            }
        } finally {
            exchange.close();
        }
    }

    private String spamReport(String phone) {
        StringBuilder sb = new StringBuilder();
        synchronized (complaints) {
            int[] counts = complaints.get(phone);
            for (int type = 1; counts != null && type <= 8; type++) {
                if (counts[type] > 0) {
                    sb.append(type).append(':').append(counts[type]).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** Returns the type 0..8, or -1 if it is missing or not a valid type. */
    private static int parseType(String value) {
        try {
            int type = Integer.parseInt(value == null ? "" : value.trim());
            return type >= 0 && type <= 8 ? type : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Parses "a=1&b=2" (URL-encoded, UTF-8); the first value of a repeated name wins. */
    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> map = new TreeMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!map.containsKey(name)) {
                map.put(name, value);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
