// Stand-in for the app's web service at https://service.example/api/public/ (see README): HTTPS
// on 127.0.0.1:443 with the self-signed certificate in stubs/service.p12. app-access always
// refuses (licence server), app-sign-in always answers 401 (sign-in service), and app-scan
// answers from the names it is sent: those in the list given at the start are taken.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebService {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    public static HttpsServer start(String certificate, Collection<String> takenNames) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certificate)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/public/app-access", exchange -> answer(exchange, 200, "{\"access\":false}"));
        server.createContext("/api/public/app-sign-in", exchange -> answer(exchange, 401, "{}"));
        server.createContext("/api/public/app-scan", exchange -> {
            try {
                JSONArray names = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getJSONArray("names");
                JSONArray available = new JSONArray();
                JSONArray taken = new JSONArray();
                for (int i = 0; i < names.length(); i++) {
                    (takenNames.contains(names.getString(i)) ? taken : available).put(names.getString(i));
                }
                answer(exchange, 200, new JSONObject().put("available", available).put("taken", taken).toString());
            } catch (JSONException error) {
                answer(exchange, 400, "{}");
            }
        });
        server.start();
        return server;
    }

    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: the taken names. */
    public static void main(String[] args) throws Exception {
        start("stubs/service.p12", Arrays.asList(args));
    }
}
