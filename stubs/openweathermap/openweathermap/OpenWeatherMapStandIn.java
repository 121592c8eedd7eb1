// Stand-in for the OpenWeatherMap API, for the tests and the start command: an HTTPS server on a
// loopback port that answers /data/2.5/weather, /data/2.5/forecast and /img/w/<icon>.png from
// its data file (stubs/openweathermap/cities.json, or the file that the property
// openweathermap.data names). Its certificate, made once by the JDK's keytool, names
// openweathermap.org and api.openweathermap.org. start() points the JVM's https.proxyHost and
// https.proxyPort at a loopback tunnel that joins each CONNECT to the newest server, and has
// HttpsURLConnection trust the certificate, so the app's own requests reach it unchanged. The
// tunnel refuses plain HTTP, where http.proxyHost points too: the key goes only over TLS.
package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenWeatherMapStandIn implements HttpHandler {
    // Condition codes in icon names; the place in this list gives the icon's hue.
    private static final String CONDITIONS = "01 02 03 04 09 10 11 13 50";

    private static final char[] PASSWORD = "openweathermap".toCharArray();
    private static SSLContext tls;
    private static ServerSocket tunnel;
    private static volatile InetSocketAddress newest;

    private final JSONObject cities;

    private OpenWeatherMapStandIn(JSONObject cities) {
        this.cities = cities;
    }

    public static HttpServer start() throws IOException, GeneralSecurityException, InterruptedException, JSONException {
        String data = System.getProperty("openweathermap.data", "stubs/openweathermap/cities.json");
        JSONObject cities = new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        if (tls == null) {
            tls = tls();
            tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accepts = new Thread(OpenWeatherMapStandIn::accept, "openweathermap tunnel");
            accepts.setDaemon(true);
            accepts.start();
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new OpenWeatherMapStandIn(cities));
        server.start();
        newest = server.getAddress();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", tunnel.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(tunnel.getLocalPort()));
        }
        return server;
    }

    // A key and a certificate for both host names, from keytool; the context serves and trusts them.
    private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        Path file = Files.createTempDirectory("openweathermap").resolve("key.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "openweathermap", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=openweathermap.org",
                "-ext", "san=dns:openweathermap.org,dns:api.openweathermap.org")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool ended with " + keytool.exitValue());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        Files.delete(file);
        Files.delete(file.getParent());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("openweathermap", keys.getCertificate("openweathermap"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static void accept() {
        while (true) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> join(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // Answers a CONNECT as an HTTPS proxy does and joins the client to the newest server; a
    // client whose server is gone is closed, so that to it the server is unreachable.
    private static void join(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Socket server = new Socket(newest.getAddress(), newest.getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> copy(server, client)).start();
            copy(client, server);
        } catch (IOException e) {
            // closed by try
        }
    }

    // Copies one way until a side ends, then closes both.
    private static void copy(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed by try
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/img/w/") && path.endsWith(".png")) {
                byte[] png = icon(path.substring("/img/w/".length(), path.length() - ".png".length()));
                if (png == null) {
                    reply(exchange, 404, error(404, "Not found"));
                } else {
                    reply(exchange, 200, "image/png", png);
                }
                return;
            }
            boolean current = path.equals("/data/2.5/weather");
            if (!current && !path.equals("/data/2.5/forecast")) {
                reply(exchange, 404, error(404, "Not found"));
                return;
            }
            String key = exchange.getRequestHeaders().getFirst("x-api-key");
            // Any non-empty x-api-key header passes here, unlike OpenWeatherMap, which checks the
            // key and answers 401 for one it does not know; an appid query parameter, which the
            // service also takes, is not read.
            if (key == null || key.isEmpty()) {
                reply(exchange, 401, error(401, "Invalid API key."));
                return;
            }
            String id = query.get("id");
            // Only the id parameter finds a city here, so look-ups by q, by lat and lon or by zip,
            // which OpenWeatherMap supports, end in 404 city not found; its lang parameter is
            // ignored, so descriptions are those of the data file.
            JSONObject city = id == null ? null : cities.optJSONObject(id);
            if (city == null) {
                reply(exchange, 404, error(404, "city not found"));
                return;
            }
            // Any units value other than metric gives Kelvin here, so units=imperial gets Kelvin
            // and unchanged wind speeds, unlike OpenWeatherMap, which gives Fahrenheit and miles
            // per hour for it.
            boolean metric = "metric".equals(query.get("units"));
            reply(exchange, 200, current ? weather(id, city, metric) : forecast(id, city, metric));
        } catch (JSONException e) {
            reply(exchange, 500, error(500, e.getMessage()));
        }
    }

    /**
     * The reply holds only main, weather, wind, sys.country, id, name, dt and cod;
     * OpenWeatherMap's also carries fields such as coord, clouds and visibility.
     */
    private static JSONObject weather(String id, JSONObject city, boolean metric) throws JSONException {
        JSONObject weather = observation(city.getJSONArray("current"), 0, metric);
        weather.put("sys", new JSONObject().put("country", city.getString("country")));
        weather.put("id", Integer.parseInt(id));
        weather.put("name", city.getString("name"));
        weather.put("dt", System.currentTimeMillis() / 1000);
        weather.put("cod", 200);
        return weather;
    }

    // Forecast times are now plus each row's hours ahead.
    private static JSONObject forecast(String id, JSONObject city, boolean metric) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        // The list holds the data file's rows at whatever hours they give, and a cnt parameter is
        // ignored; OpenWeatherMap lists 3-hour steps over five days, which cnt can shorten.
        JSONArray rows = city.getJSONArray("forecast");
        JSONArray list = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            list.put(observation(row, 1, metric).put("dt", now + row.getLong(0) * 3600));
        }
        JSONObject about = new JSONObject().put("id", Integer.parseInt(id))
                .put("name", city.getString("name")).put("country", city.getString("country"));
        return new JSONObject().put("cod", "200").put("cnt", list.length()).put("list", list).put("city", about);
    }

    // Reads [temp °C, pressure, humidity, wind, description, icon] from row, starting at first.
    private static JSONObject observation(JSONArray row, int first, boolean metric) throws JSONException {
        double celsius = row.getDouble(first);
        JSONObject main = new JSONObject().put("temp", metric ? celsius : celsius + 273.15)
                .put("pressure", row.getDouble(first + 1)).put("humidity", row.getDouble(first + 2));
        JSONObject condition = new JSONObject().put("description", row.getString(first + 4))
                .put("icon", row.getString(first + 5));
        return new JSONObject().put("main", main).put("weather", new JSONArray().put(condition))
                .put("wind", new JSONObject().put("speed", row.getDouble(first + 3)));
    }

    // A 50 x 50 PNG of one colour: the hue tells the condition apart, day icons are bright and
    // night icons dark. Null for a name that is no icon code.
    private static byte[] icon(String code) throws IOException {
        int place = code.length() == 3 ? CONDITIONS.indexOf(code.substring(0, 2)) : -1;
        if (place < 0 || place % 3 != 0 || (code.charAt(2) != 'd' && code.charAt(2) != 'n')) {
            return null;
        }
        // A square of one colour, in place of OpenWeatherMap's drawn weather icon.
        Color colour = Color.getHSBColor(place / 27f, 0.8f, code.charAt(2) == 'd' ? 1f : 0.55f);
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JSONObject error(int cod, String message) {
        try {
            return new JSONObject().put("cod", String.valueOf(cod)).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
