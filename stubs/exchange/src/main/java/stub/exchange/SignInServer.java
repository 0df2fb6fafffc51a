/*
 * Stand-in for the sign-in services that 004_oauth reaches (the Microsoft identity platform, for
 * MSAL, and Google's OAuth endpoints) and for the Microsoft Graph mail API, in one HTTPS server on
 * this machine (port 443, since the code's URLs name none). The host names of the code reach it
 * through the files it writes into its folder: a hosts file (-Djdk.net.hosts.file) mapping them,
 * localhost, this machine's name and the mail servers' names (outlook.office365.com, ...) to
 * 127.0.0.1, and a trust store (-Djavax.net.ssl.trustStore) with the certificate
 * it makes for them with the JDK's keytool.
 *
 * Sign-in: an authorize page with a form for the user and password; a right password sends the
 * browser back to the redirect address with a code (as a posted form when response_mode is
 * form_post, else as a redirect); the token endpoints exchange codes (with PKCE) and refresh
 * tokens for tokens it mints. A refresh token it has revoked (GET /stub/revoke?user=... on the
 * Microsoft host) gets invalid_grant. Graph: see GraphApi.
 */
package stub.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SignInServer {

    static final String[] HOSTS = { "login.microsoftonline.com", "graph.microsoft.com", "accounts.google.com", "oauth2.googleapis.com" };
    static final String[] MAIL_HOSTS = { "outlook.office365.com", "smtp.office365.com", "imap.gmail.com", "smtp.gmail.com" };
    static final String PASSWORD = "changeit";
    static final ObjectMapper JSON = new ObjectMapper();

    /** A token's owner, scopes and end. */
    static class Grant {
        String user;
        String scope;
        String clientId;
        String challenge;
        String redirectUri;
        long expires;
    }

    private final Map<String, String> passwords;
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final HttpsServer server;
    private final GraphApi graph;
    /** Lifetime of the access tokens it mints, in seconds. */
    private long tokenLifetime = 3600;

    /**
     * @param folder where it writes the hosts file, the key store and the trust store
     * @param passwords the users that can sign in, with their passwords
     */
    public SignInServer(File folder, int port, Map<String, String> passwords) throws Exception {
        this.passwords = passwords;
        this.graph = new GraphApi(this);
        folder.mkdirs();
        // This machine's own name too, which mail clients look up for their greeting, and the mail
        // servers' names, so that a local mail server takes their place.
        // (read from the kernel, as looking it up may already need this file).
        File hostName = new File("/proc/sys/kernel/hostname");
        Files.writeString(new File(folder, "hosts").toPath(), "127.0.0.1 localhost " + (hostName.exists() ? Files.readString(hostName.toPath()).trim() : "")
                + " "
                + String.join(" ", HOSTS) + " " + String.join(" ", MAIL_HOSTS) + "\n");
        File keyStore = new File(folder, "server.p12");
        File trustStore = new File(folder, "trust.p12");
        if (!keyStore.exists() || !trustStore.exists()) {
            keyStore.delete();
            trustStore.delete();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            StringBuilder names = new StringBuilder("SAN=dns:localhost");
            for (String host : HOSTS) {
                names.append(",dns:").append(host);
            }
            run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOSTS[0],
                    "-ext", names.toString(), "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            File certificate = new File(folder, "stub.pem");
            run(keytool, "-exportcert", "-alias", "stub", "-rfc", "-file", certificate.getPath(), "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
            run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", certificate.getPath(), "-keystore", trustStore.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::answer);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** The mailbox that Graph shows to a user. */
    public MailStore mailbox(String user) {
        return graph.mailbox(user);
    }

    /** Makes every refresh token of the user invalid. */
    public synchronized void revoke(String user) {
        refreshTokens.values().removeIf(grant -> grant.user.equalsIgnoreCase(user));
    }

    /** The user of a valid access token, or null. */
    synchronized String userOf(String accessToken) {
        Grant grant = accessTokens.get(accessToken);
        return grant == null || grant.expires < System.currentTimeMillis() ? null : grant.user;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (host.equals("graph.microsoft.com")) {
                graph.answer(exchange);
            } else if (path.endsWith("/discovery/instance")) {
                json(exchange, 200, Map.of("tenant_discovery_endpoint", "https://" + host + "/common/v2.0/.well-known/openid-configuration",
                        "api-version", "1.1", "metadata", new Object[] { Map.of("preferred_network", host, "preferred_cache", host, "aliases",
                                new String[] { host }) }));
            } else if (path.endsWith("/.well-known/openid-configuration")) {
                // The discovery document has only these four fields; the real one also lists
                // jwks_uri and other endpoints, so a client that needs them finds nothing here.
                json(exchange, 200, Map.of("authorization_endpoint", "https://" + host + "/common/oauth2/v2.0/authorize", "token_endpoint",
                        "https://" + host + "/common/oauth2/v2.0/token", "issuer", "https://" + host + "/{tenantid}/v2.0", "response_modes_supported",
                        new String[] { "query", "fragment", "form_post" }));
            } else if (path.equals("/stub/revoke")) {
                revoke(query.get("user"));
                text(exchange, 200, "revoked\n");
            } else if (path.endsWith("/authorize") || path.equals("/o/oauth2/v2/auth")) {
                if (exchange.getRequestMethod().equals("POST")) {
                    signIn(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else {
                    signInPage(exchange, path, exchange.getRequestURI().getRawQuery(), query, null);
                }
            } else if (path.endsWith("/token")) {
                token(exchange, host, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                text(exchange, 404, "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(exchange, 500, String.valueOf(e));
        }
    }

    private static void signInPage(HttpExchange exchange, String path, String rawQuery, Map<String, String> query, String error) throws IOException {
        String page = "<html><body><h1>Sign in</h1>" + (error == null ? "" : "<p>" + error + "</p>") + "<form method=\"post\" action=\"" + path
                + "\"><input type=\"hidden\" name=\"query\" value=\"" + EwsServer.xml(rawQuery) + "\">"
                + "<input type=\"text\" name=\"login\" value=\"" + EwsServer.xml(query.getOrDefault("login_hint", "")) + "\">"
                + "<input type=\"password\" name=\"passwd\"><input type=\"submit\" value=\"Sign in\"></form></body></html>";
        html(exchange, error == null ? 200 : 401, page);
    }

    private synchronized void signIn(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, String> query = form(form.get("query"));
        String user = form.getOrDefault("login", "");
        String password = passwords.get(user.toLowerCase());
        if (password == null || !password.equals(form.get("passwd"))) {
            signInPage(exchange, exchange.getRequestURI().getPath(), form.get("query"), query, "Wrong user or password.");
            return;
        }
        Grant grant = new Grant();
        grant.user = user;
        grant.scope = query.getOrDefault("scope", "");
        grant.clientId = query.get("client_id");
        grant.challenge = query.get("code_challenge");
        grant.redirectUri = query.get("redirect_uri");
        String code = "code-" + UUID.randomUUID();
        codes.put(code, grant);
        String state = query.getOrDefault("state", "");
        if ("form_post".equals(query.get("response_mode"))) {
            html(exchange, 200, "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + EwsServer.xml(grant.redirectUri)
                    + "\"><input type=\"hidden\" name=\"code\" value=\"" + code + "\"><input type=\"hidden\" name=\"state\" value=\""
                    + EwsServer.xml(state) + "\"></form></body></html>");
        } else {
            exchange.getResponseHeaders().set("Location", grant.redirectUri + (grant.redirectUri.contains("?") ? "&" : "?") + "code=" + code
                    + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }
    }

    private synchronized void token(HttpExchange exchange, String host, Map<String, String> form) throws Exception {
        Grant grant;
        if ("authorization_code".equals(form.get("grant_type"))) {
            // Codes are removed on use but never expire, and the request's client_id and
            // redirect_uri are not compared with the grant, unlike the real endpoints, which
            // reject an expired code or a redirect_uri that does not match.
            grant = codes.remove(form.get("code"));
            if (grant != null && grant.challenge != null) {
                // SHA-256 is applied whatever code_challenge_method says, so a plain challenge
                // fails here, although both the Microsoft identity platform and Google accept
                // plain.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(form.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII));
                if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(grant.challenge)) {
                    grant = null;
                }
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            // The refresh token is removed, so each one works once and every answer carries a new
            // one, unlike Google, where a refresh token stays valid and a refresh usually returns
            // no new one.
            grant = refreshTokens.remove(form.get("refresh_token"));
        } else {
            // Other grant types, such as client_credentials, get unsupported_grant_type here,
            // although the real services support them.
            json(exchange, 400, Map.of("error", "unsupported_grant_type"));
            return;
        }
        if (grant == null) {
            json(exchange, 400, Map.of("error", "invalid_grant", "error_description", "The code or refresh token is invalid, expired or revoked.",
                    "error_codes", new int[] { 70008 }));
            return;
        }
        if (form.containsKey("scope")) {
            grant.scope = form.get("scope");
        }
        Grant access = new Grant();
        access.user = grant.user;
        access.scope = grant.scope;
        access.expires = System.currentTimeMillis() + tokenLifetime * 1000;
        String accessToken = "at-" + UUID.randomUUID();
        String refreshToken = "rt-" + UUID.randomUUID();
        accessTokens.put(accessToken, access);
        refreshTokens.put(refreshToken, grant);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("token_type", "Bearer");
        response.put("scope", grant.scope.replace("offline_access", "").trim());
        response.put("expires_in", tokenLifetime);
        response.put("ext_expires_in", tokenLifetime);
        response.put("access_token", accessToken);
        response.put("refresh_token", refreshToken);
        if (host.equals("login.microsoftonline.com")) {
            String tenant = "9188040d-6c67-4c5b-b112-36a304b66dad";
            String oid = UUID.nameUUIDFromBytes(grant.user.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
            long now = System.currentTimeMillis() / 1000;
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("aud", grant.clientId == null ? form.get("client_id") : grant.clientId);
            claims.put("iss", "https://" + host + "/" + tenant + "/v2.0");
            claims.put("iat", now);
            claims.put("nbf", now);
            claims.put("exp", now + tokenLifetime);
            claims.put("name", grant.user);
            claims.put("oid", oid);
            claims.put("preferred_username", grant.user);
            claims.put("sub", oid);
            claims.put("tid", tenant);
            claims.put("ver", "2.0");
            // The ID token is unsigned, with alg none and an empty signature part, whereas
            // Microsoft signs its ID tokens, so a client that checks the signature rejects this
            // one.
            response.put("id_token", base64(Map.of("typ", "JWT", "alg", "none")) + "." + base64(claims) + ".");
            response.put("client_info", base64(Map.of("uid", oid, "utid", tenant)));
        }
        json(exchange, 200, response);
    }

    private static String base64(Object json) throws IOException {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(JSON.writeValueAsBytes(json));
    }

    static Map<String, String> form(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", JSON.writeValueAsBytes(body));
    }

    static void text(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Usage: SignInServer folder [user:password,...]; alice:secret,svc:secret by default. Prints the
     * JVM options that point the code at it.
     */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "/tmp/signin").getAbsoluteFile();
        Map<String, String> passwords = new LinkedHashMap<>();
        for (String user : (args.length > 1 ? args[1] : "alice:secret,svc:secret").split(",")) {
            passwords.put(user.substring(0, user.indexOf(':')).toLowerCase(), user.substring(user.indexOf(':') + 1));
        }
        SignInServer server = new SignInServer(folder, 443, passwords);
        if (System.getProperty("stub.tokenLifetime") != null) {
            server.setTokenLifetime(Long.parseLong(System.getProperty("stub.tokenLifetime")));
        }
        server.start();
        System.out.println("Sign-in and Graph stand-in listening on https://127.0.0.1:443 for " + String.join(", ", HOSTS));
        System.out.println("JVM options: -Djdk.net.hosts.file=" + new File(folder, "hosts") + " -Djavax.net.ssl.trustStore=" + new File(folder, "trust.p12")
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }
}
