/*
 * Stands in for the app's back end (the API at R.string.softserve_prod_api_domain), which can't be
 * had here: a small working replacement that listens on this machine. It keeps its accounts in
 * memory, seeded from accounts.json beside it, signs and checks its own access tokens, and keeps
 * the mail it sends in place of the users' inboxes. Built with the tests; not part of the app.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackEnd {
    /** How long an access token lives, in seconds. */
    public static final long TOKEN_LIFE = 3600;

    static class Account {
        String id, email, password, firstName, lastName, phone, birthday, session, code;
        List<String> groups;
        boolean temporary;
    }

    static class LegacyAdmin {
        String id, username, password, firstName, lastName, userLevel, phone, email;
    }

    static class Seed {
        List<Account> accounts;
        List<LegacyAdmin> legacyAdmins;
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, LegacyAdmin> legacyAdmins = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Every mail sent, oldest first, as "to | subject | text". */
    public final List<String> mail = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public BackEnd(int port, Path seedFile) throws IOException {
        random.nextBytes(key);
        Seed seed = gson.fromJson(Files.readString(seedFile), Seed.class);
        seed.accounts.forEach(a -> accounts.put(a.email, a));
        seed.legacyAdmins.forEach(a -> legacyAdmins.put(a.id, a));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, String> answer;
        try {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(decode(kv[0]), decode(kv[1]));
            }
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), form,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Failure f) {
            status = f.status;
            answer = Map.of("message", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = Map.of("message", "Bad request");
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private Map<String, String> route(String method, String path, Map<String, String> f, String auth)
            throws Failure {
        switch (method + " " + path) {
            case "POST /auth/login":
                return login(f.get("username"), f.get("password"));
            case "POST /auth/refresh-token":
                return refresh(f.get("refreshToken"));
            case "POST /auth/legacy-admin-login":
                return legacyLogin(f.get("username"), f.get("password"));
            case "POST /auth/set-new-password":
                return setNewPassword(f.get("email"), f.get("newPassword"), f.get("session"));
            case "POST /auth/forgot-password":
                return forgotPassword(f.get("email"));
            case "POST /auth/confirm-forgot-password":
                return confirmForgotPassword(f.get("email"), f.get("confirmationCode"), f.get("password"));
        }
        String[] parts = path.substring(1).split("/");
        if (parts[0].equals("admins") && parts.length == 3 && parts[2].equals("migrate") && method.equals("POST")) {
            return migrate(parts[1], f.get("email"), f.get("firstname"), f.get("lastname"));
        }
        if (parts[0].equals("admins") && parts.length == 2 && method.equals("GET")) {
            Account a = authorize(parts[1], auth);
            Map<String, String> profile = new HashMap<>();
            profile.put("firstName", a.firstName);
            profile.put("lastName", a.lastName);
            profile.put("phone", a.phone);
            profile.put("birthday", a.birthday);
            return profile;
        }
        if (parts[0].equals("admins") && parts.length == 2 && method.equals("PUT")) {
            return update(authorize(parts[1], auth), f);
        }
        throw new Failure(404, "Not found");
    }

    private Map<String, String> login(String username, String password) throws Failure {
        Account a = username == null ? null : accounts.get(username);
        if (a == null || !a.password.equals(password)) throw new Failure(401, "Incorrect username or password.");
        if (a.temporary) {
            a.session = secret();
            return Map.of("challenge", "NEW_PASSWORD_REQUIRED", "session", a.session);
        }
        return tokens(a);
    }

    private Map<String, String> refresh(String refreshToken) throws Failure {
        String email = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (email == null || !accounts.containsKey(email)) throw new Failure(401, "Invalid refresh token");
        return tokens(accounts.get(email));
    }

    private Map<String, String> legacyLogin(String username, String password) {
        for (LegacyAdmin admin : legacyAdmins.values()) {
            if (admin.username.equals(username) && admin.password.equals(password)) {
                return Map.of("id", admin.id, "firstName", admin.firstName, "lastName", admin.lastName,
                        "userLevel", admin.userLevel, "phone", admin.phone, "email", admin.email);
            }
        }
        return Map.of("message", "invalid username or password");
    }

    private Map<String, String> migrate(String id, String email, String firstName, String lastName)
            throws Failure {
        LegacyAdmin admin = legacyAdmins.get(id);
        if (admin == null) throw new Failure(404, "No such admin to migrate");
        if (email == null || accounts.containsKey(email)) throw new Failure(409, "This email is already in use");
        Account a = new Account();
        a.id = "m-" + (1000 + random.nextInt(9000));
        a.email = email;
        a.password = "Tmp" + secret().substring(0, 8) + "1!";
        a.firstName = firstName;
        a.lastName = lastName;
        a.phone = admin.phone;
        a.groups = List.of(admin.userLevel);
        a.temporary = true;
        accounts.put(email, a);
        legacyAdmins.remove(id);
        send(email, "Your temporary password", "Sign in with your temporary password: " + a.password);
        return Map.of("id", a.id);
    }

    private Map<String, String> setNewPassword(String email, String newPassword, String session) throws Failure {
        Account a = email == null ? null : accounts.get(email);
        if (a == null || !a.temporary || a.session == null || !a.session.equals(session)) {
            throw new Failure(400, "Invalid session for the user");
        }
        a.password = newPassword;
        a.temporary = false;
        a.session = null;
        return tokens(a);
    }

    private Map<String, String> update(Account a, Map<String, String> f) {
        a.firstName = f.get("firstName");
        a.lastName = f.get("lastName");
        a.phone = f.get("phone");
        // ISO8601 yyyy-MM-dd'T'... in, MM/dd/yyyy kept and answered
        String b = f.getOrDefault("birthday", "");
        a.birthday = b.isEmpty() ? null : b.substring(5, 7) + "/" + b.substring(8, 10) + "/" + b.substring(0, 4);
        if (f.get("password") != null && !f.get("password").isEmpty()) a.password = f.get("password");
        if (f.get("email") != null && !f.get("email").equals(a.email)) {
            accounts.remove(a.email);
            a.email = f.get("email");
            accounts.put(a.email, a);
        }
        return Map.of("id", a.id);
    }

    private Map<String, String> forgotPassword(String email) throws Failure {
        Account a = email == null ? null : accounts.get(email);
        if (a == null) throw new Failure(404, "No account with this email");
        a.code = String.format("%06d", random.nextInt(1000000));
        send(email, "Your confirmation code", "Your confirmation code is " + a.code);
        return Map.of("message", "Code sent");
    }

    private Map<String, String> confirmForgotPassword(String email, String code, String password) throws Failure {
        Account a = email == null ? null : accounts.get(email);
        if (a == null || a.code == null || !a.code.equals(code)) {
            throw new Failure(400, "Invalid verification code provided, please try again.");
        }
        a.password = password;
        a.code = null;
        return Map.of("message", "Password changed");
    }

    private Map<String, String> tokens(Account a) {
        Map<String, Object> claims = Map.of("username", a.id, "exp", now() + TOKEN_LIFE, "cognito:groups", a.groups);
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64(gson.toJson(claims));
        String refreshToken = secret();
        refreshTokens.put(refreshToken, a.email);
        return Map.of("accessToken", unsigned + "." + sign(unsigned), "refreshToken", refreshToken);
    }

    /** The account that a valid, unexpired access token of that same account id names. */
    private Account authorize(String id, String auth) throws Failure {
        String[] jwt = auth == null || !auth.startsWith("Bearer ") ? new String[0] : auth.substring(7).split("\\.");
        if (jwt.length != 3 || !sign(jwt[0] + "." + jwt[1]).equals(jwt[2])) throw new Failure(401, "Invalid token");
        Map<?, ?> claims = gson.fromJson(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8), Map.class);
        if (((Number) claims.get("exp")).longValue() <= now()) throw new Failure(401, "Token expired");
        for (Account a : accounts.values()) {
            if (a.id.equals(claims.get("username")) && a.id.equals(id)) return a;
        }
        throw new Failure(403, "Not allowed");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String base64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String secret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void send(String to, String subject, String text) {
        mail.add(to + " | " + subject + " | " + text);
    }
}
