/*
 * Stand-in for the game platform's servers (social, bank, analytics, web view and the sign-in
 * profile host), for tests and the example only. A small HTTPS server on 127.0.0.1 at a free
 * port, with in-memory state: every answer is computed from the request and from what earlier
 * requests (or a test's own setup call) stored. Each area adds its endpoints in a class of its
 * own beside this one. Point the SDK at it with System.setProperty("ralnevan.server",
 * server.getAddress()).
 */
package com.ralnevan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PlatformServer {
    /** Handles one matched request. */
    public interface Endpoint {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Endpoint endpoint;

        Route(String method, Pattern path, Endpoint endpoint) {
            this.method = method;
            this.path = path;
            this.endpoint = endpoint;
        }
    }

    private final List<Route> routes = new ArrayList<Route>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Players, their credentials and tokens. */
    public final Accounts accounts = new Accounts(this);
    /** Analytics lines recorded by the pipe endpoint. */
    public final AnalyticsPipe analytics = new AnalyticsPipe(this);
    public final Social social = new Social(this);
    public final Bank bank = new Bank(this);
    public final ProfileHost profiles = new ProfileHost(this);

    private PlatformServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.jks"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
    }

    /** Starts a new server on 127.0.0.1 at a free port. */
    public static PlatformServer start() throws Exception {
        PlatformServer s = new PlatformServer();
        s.server.start();
        return s;
    }

    /** host:port, the value for the ralnevan.server setting. */
    public String getAddress() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Adds an endpoint. The path pattern must match the whole request path; its groups are the
     * call's path arguments, URL-decoded.
     */
    public void route(String method, String pathPattern, Endpoint endpoint) {
        routes.add(new Route(method, Pattern.compile(pathPattern), endpoint));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        boolean pathKnown = false;
        try {
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (route.method.equals(exchange.getRequestMethod())) {
                    route.endpoint.handle(new Call(exchange, m, accounts));
                    return;
                }
            }
            new Call(exchange, null, accounts).reply(pathKnown ? 405 : 404,
                    new JSONObject().put("error", pathKnown ? 405 : 404).put("error_msg", "No such endpoint"));
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** One request and its answer. */
    public static class Call {
        private final HttpExchange exchange;
        private final Matcher path;
        private final Accounts accounts;
        private final Map<String, String> query;
        private String body;

        Call(HttpExchange exchange, Matcher path, Accounts accounts) {
            this.exchange = exchange;
            this.path = path;
            this.accounts = accounts;
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
        }

        /** The n-th group of the path pattern, URL-decoded. */
        public String arg(int n) {
            return decode(path.group(n));
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        /** A query parameter, or null. */
        public String query(String name) {
            return query.get(name);
        }

        public Map<String, String> query() {
            return query;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The request body as UTF-8 text ("" when none). */
        public String body() throws IOException {
            if (body == null) {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                body = out.toString("UTF-8");
            }
            return body;
        }

        /** The fields of a form body. */
        public Map<String, String> form() throws IOException {
            return decodeForm(body());
        }

        /**
         * The player this call is made for: the owner of the OAuth 1 oauth_token or of the bearer
         * token in the Authorization header, or null.
         */
        public Accounts.Player player() {
            String auth = header("Authorization");
            if (auth == null) {
                return null;
            }
            if (auth.startsWith("bearer:")) {
                return accounts.byOAuth2Token(auth.substring("bearer:".length()).trim());
            }
            Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth);
            return m.find() ? accounts.byOAuthToken(decode(m.group(1))) : null;
        }

        public void setCookie(String cookie) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }

        public void reply(int status, Object json) throws IOException {
            byte[] bytes = String.valueOf(json).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        public void ok(JSONObject json) throws IOException {
            reply(200, json);
        }

        /** The platform's error answer: HTTP 200 {"success":false,"error":code,"error_msg":message}. */
        public void error(int code, String message) throws Exception {
            reply(200, new JSONObject().put("success", false).put("error", code).put("error_msg", message));
        }

        /** HTTP status with {"error":status,"error_msg":message}, as for a missing or stale token. */
        public void fail(int status, String message) throws Exception {
            reply(status, new JSONObject().put("error", status).put("error_msg", message));
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            out.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
