/*
 * Stand-in for the subscription panel (https://www.panel.example), which can't be had here: a small
 * HTTP server on 127.0.0.1 with the endpoints the app calls, its accounts in memory. It is the
 * billing side too: every account answers unpaid (no plan) until a test's own call, givePlan,
 * gives it one. Email codes go to a mailbox the stand-in keeps, where a test reads them.
 * The app reaches it through the system property VolleySingleton reads (lorbevio.panel).
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PanelServer {
    /** The profile config served to an account with a plan. */
    public static final String DEFAULT_CONFIG = String.join("\n",
            "mode: rule",
            "port: 7890",
            "socks-port: 7891",
            "redir-port: 7892",
            "proxies:",
            "  - name: tokyo-1",
            "    type: ss",
            "  - name: paris-1",
            "    type: ss",
            "proxy-groups:",
            "  - name: Proxy",
            "    type: select",
            "    proxies:",
            "      - tokyo-1",
            "      - paris-1",
            "      - DIRECT",
            "");

    static final class Account {
        String password;
        final String token = random(32), authData = random(32);
        String plan;
        Long expiredAt;
        long upload, download, transferEnable;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Mail delivered: each address's latest email code. */
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();

    public volatile String appDescription = "Welcome to the panel stand-in";
    /** The web address the panel names for itself; null for the default. */
    public volatile String appUrl = null;
    /** Empty: any address may register. */
    public volatile List<String> emailWhitelistSuffix = List.of();
    /** null: the config can't be had (answers an error). */
    public volatile String profileConfig = DEFAULT_CONFIG;
    /** Set: the mail service is down for the next code request, and a gateway answers with its own page. */
    public volatile boolean failNextMail = false;

    public PanelServer() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address to put in the lorbevio.panel property. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the account buys a plan. expiredAt in seconds, or null for none. */
    public void givePlan(String email, String plan, Long expiredAt, long upload, long download, long transferEnable) {
        Account account = accounts.get(email);
        account.plan = plan;
        account.expiredAt = expiredAt;
        account.upload = upload;
        account.download = download;
        account.transferEnable = transferEnable;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new ConcurrentHashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new JSONObject();
            switch (path) {
                case "/api/v1/passport/comm/config": config(exchange); break;
                case "/api/v1/passport/comm/sendEmailVerify": sendEmailVerify(exchange, body); break;
                case "/api/v1/passport/auth/register": register(exchange, body); break;
                case "/api/v1/passport/auth/forget": forget(exchange, body); break;
                case "/api/v1/passport/auth/login": login(exchange, body); break;
                case "/api/v1/user/getSubscribe":
                    String auth = query.containsKey("auth_data") ? query.get("auth_data") : query.get("access_token");
                    subscribe(exchange, auth);
                    break;
                case "/api/v1/client/app/getConfig": getConfig(exchange, query.get("token")); break;
                default: error(exchange, 404, "Not found");
            }
        } catch (JSONException e) {
            send(exchange, 422, "application/json", "{\"message\":\"Bad request\"}");
        }
    }

    private void config(HttpExchange exchange) throws IOException, JSONException {
        List<String> whitelist = emailWhitelistSuffix;
        JSONObject data = new JSONObject()
                .put("appDescription", appDescription)
                .put("appUrl", appUrl == null ? JSONObject.NULL : appUrl)
                .put("emailWhitelistSuffix", whitelist.isEmpty() ? (Object) 0 : new JSONArray(whitelist));
        ok(exchange, data);
    }

    private void sendEmailVerify(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        if (failNextMail) {
            failNextMail = false;
            send(exchange, 502, "text/html", "<html><body>Bad Gateway</body></html>");
            return;
        }
        String email = body.getString("email");
        List<String> whitelist = emailWhitelistSuffix;
        if (!email.contains("@") || (!whitelist.isEmpty()
                && !whitelist.contains(email.substring(email.lastIndexOf('@') + 1)))) {
            error(exchange, 422, "This email address is not accepted");
            return;
        }
        mailbox.put(email, String.format("%06d", RANDOM.nextInt(1_000_000)));
        ok(exchange, true);
    }

    /** Uses up the address's code when it is the one sent. */
    private boolean codeAccepted(String email, String code) {
        return mailbox.remove(email, code);
    }

    private void register(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String email = body.getString("email");
        if (accounts.containsKey(email)) {
            error(exchange, 422, "This email address is already registered");
        } else if (!codeAccepted(email, body.getString("email_code"))) {
            error(exchange, 422, "Incorrect email code");
        } else {
            Account account = new Account();
            account.password = body.getString("password");
            accounts.put(email, account);
            ok(exchange, new JSONObject().put("token", account.token).put("auth_data", account.authData));
        }
    }

    private void forget(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String email = body.getString("email");
        Account account = accounts.get(email);
        if (account == null) {
            error(exchange, 422, "This email address is not registered");
        } else if (!codeAccepted(email, body.getString("email_code"))) {
            error(exchange, 422, "Incorrect email code");
        } else {
            account.password = body.getString("password");
            ok(exchange, true);
        }
    }

    private void login(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        Account account = accounts.get(body.getString("email"));
        if (account == null || !account.password.equals(body.getString("password"))) {
            error(exchange, 422, "Incorrect email or password");
        } else {
            ok(exchange, new JSONObject().put("token", account.token).put("auth_data", account.authData));
        }
    }

    private Account find(Function<Account, String> key, String value) {
        for (Account account : accounts.values()) {
            if (key.apply(account).equals(value)) return account;
        }
        return null;
    }

    private void subscribe(HttpExchange exchange, String authData) throws IOException, JSONException {
        Account account = authData == null ? null : find(a -> a.authData, authData);
        if (account == null) {
            error(exchange, 403, "Not signed in");
            return;
        }
        ok(exchange, new JSONObject()
                .put("plan", account.plan == null ? JSONObject.NULL : new JSONObject().put("name", account.plan))
                .put("expired_at", account.expiredAt == null ? JSONObject.NULL : account.expiredAt)
                .put("u", account.upload)
                .put("d", account.download)
                .put("transfer_enable", account.transferEnable));
    }

    private void getConfig(HttpExchange exchange, String token) throws IOException, JSONException {
        Account account = token == null ? null : find(a -> a.token, token);
        String config = profileConfig;
        if (account == null || account.plan == null) {
            error(exchange, 403, "No subscription");
        } else if (account.expiredAt != null && account.expiredAt * 1000 < System.currentTimeMillis()) {
            error(exchange, 403, "The subscription has expired");
        } else if (config == null) {
            error(exchange, 500, "The config is not available");
        } else {
            send(exchange, 200, "text/yaml; charset=utf-8", config);
        }
    }

    private static void ok(HttpExchange exchange, Object data) throws IOException, JSONException {
        send(exchange, 200, "application/json", new JSONObject().put("data", data).toString());
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException, JSONException {
        send(exchange, status, "application/json", new JSONObject().put("message", message).toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String random(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) b.append(Integer.toHexString(RANDOM.nextInt(16)));
        return b.toString();
    }
}
