// Stand-in for the app's backend server and the outside web services it calls (WeChat's sign-in
// API and the geocoder), none of which can be had here. One server in this JVM answers every host
// name of the app: HTTPS on port 443 (the certificate made by .ci/net lists them all) and HTTP on
// port 80 for the geocoder. The hosts file made by .ci/net points the names at this machine.
// Data lives in memory for the run (see Backend); uploaded files go to a temporary folder served
// under /static/.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String UP = "deedau.server.up";

    /** Starts the server once per JVM; later calls (from any class loader) do nothing. */
    public static synchronized void start() {
        if (System.getProperty(UP) != null) return;
        try {
            Backend backend = new Backend();
            HttpHandler handler = exchange -> serve(backend, exchange);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("deedau.server.httpsPort", 443)), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", handler);
            https.setExecutor(Executors.newFixedThreadPool(8));
            https.start();
            HttpServer http = HttpServer.create(new InetSocketAddress(Integer.getInteger("deedau.server.httpPort", 80)), 64);
            http.createContext("/", handler);
            http.setExecutor(Executors.newFixedThreadPool(2));
            http.start();
            System.setProperty(UP, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("deedau.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("deedau.keystore", "target/net/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        // Beside Robolectric's Conscrypt provider, the JDK's own TLS engine fails on its first
        // connection, so Conscrypt serves TLS where it is present.
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One request as the backend sees it. */
    static final class Request {
        String method, path, host, token, contentType;
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String otherwise) {
            String v = params.get(name);
            return v == null ? otherwise : v;
        }

        int intParam(String name, int otherwise) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return otherwise;
            }
        }

        double doubleParam(String name, double otherwise) {
            try {
                return Double.parseDouble(params.get(name).trim());
            } catch (Exception e) {
                return otherwise;
            }
        }
    }

    /** An answer: status, content type, body and extra headers. */
    static final class Response {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new HashMap<String, String>();

        static Response json(Object json) {
            Response r = new Response();
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response text(int status, String contentType, String text) {
            Response r = new Response();
            r.status = status;
            r.contentType = contentType;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    private static void serve(Backend backend, HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            request.host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            request.token = exchange.getRequestHeaders().getFirst("token");
            request.contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            byte[] body = readAll(exchange.getRequestBody());
            if (request.contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, request.contentType.replaceAll(".*boundary=", "").replace("\"", ""), request);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), request.params);
            }
            response = failsOnce(request.path) ? Response.text(502, "text/html; charset=utf-8", "<html><body><h1>502 Bad Gateway</h1></body></html>")
                    : backend.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.text(500, "text/plain; charset=utf-8", "server error: " + e);
        }
        for (Map.Entry<String, String> h : response.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /**
     * Whether this request is the one to fail: the system property "deedau.server.failOnce" names a path prefix, and
     * the next request under it gets the error page a proxy gives when the backend is down (the property is then cleared).
     */
    private static boolean failsOnce(String path) {
        String prefix = System.getProperty("deedau.server.failOnce");
        return prefix != null && path.startsWith(prefix) && System.getProperties().remove("deedau.server.failOnce", prefix);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void parseMultipart(byte[] body, String boundary, Request into) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int split = indexOf(body, headerEnd, start);
            if (split > 0 && split < next) {
                String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, split + 4, next - 2);
                String name = headers.replaceAll("(?s).*?[;\\s]name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) into.files.put(name, content);
                else into.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }
}
