/*
 * Replacement for the app's backend, which cannot be had here: a small HTTPS server on
 * 127.0.0.1:443 that answers the app's form POSTs under /epay_money/api/ as https://api.example
 * (stubs/hosts and the trust store stubs/api.example.p12 point the JVM's name look-up and TLS
 * at it). Its state starts from stubs/seed.json and lives in memory; every answer is computed
 * from it. The files the app loads under /epay_money/files/ are served from stubs/files/.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    static final String PREFIX = "/epay_money/api/";
    static final String FILES = "/epay_money/files/";
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static HttpsServer running;
    /** Set by a test: API answers wait until it opens, as behind a network that stalls. */
    public static volatile CountDownLatch hold;
    /** Set by a test: the next API answer has this body instead of the computed one. */
    public static volatile String nextBody;

    static class Settings {
        String main_api, otp_api, income_type, main_message, ads_path, ads_link;
        boolean ads_clickable;
        List<String> banner_ids, full_screen_ids;
        int impression_time, daily_limit;
        String impression_amount, install_amount;
    }

    static class User {
        String id, imei, username, mobile_no, balance, status, parent;
        int totalImpression, successImpression, failImpression, totalInstall, successInstall, failInstall;
        Set<String> creditedApps = new HashSet<>();
        String taskDay = "";
        Map<String, Integer> tasksToday = new HashMap<>();
    }

    static class App {
        String id, name, logo, amount, link;

        String packageName() {
            return link.substring(link.indexOf('=') + 1);
        }
    }

    static class News {
        String id, title, description, photo, language;
    }

    static class Title {
        String id, name;
    }

    static class Ticket {
        String ticket_no, user_id, title, question, answer, status, question_date, answer_date;
    }

    static class Seed {
        Settings settings;
        List<User> users;
        List<App> apps;
        List<News> news;
        List<Title> support_titles;
        List<Ticket> tickets;
    }

    /** A request the server turns down: answered as status fail with this message. */
    static class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    private final Gson gson = new Gson();
    private final Seed state;

    BackendServer(Seed state) {
        this.state = state;
        for (User user : state.users) {
            if (user.creditedApps == null) user.creditedApps = new HashSet<>();
            if (user.tasksToday == null) user.tasksToday = new HashMap<>();
            if (user.taskDay == null) user.taskDay = "";
        }
    }

    /** Starts the server once per JVM, from the seed file in the stubs folder. */
    public static synchronized void start(String stubsDir) throws Exception {
        if (running != null) return;
        Seed seed;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(stubsDir + "/seed.json"), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(stubsDir + "/api.example.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        final BackendServer backend = new BackendServer(seed);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, backend::handle);
        Path files = Paths.get(stubsDir, "files");
        server.createContext(FILES, exchange -> serveFile(exchange, files));
        server.start();
        running = server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs");
        System.out.println("backend replacement listening on https://api.example" + PREFIX);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        try {
            answer = answer(path, parseForm(body));
            answer.addProperty("status", "success");
        } catch (Fail fail) {
            answer = new JsonObject();
            answer.addProperty("status", "fail");
            answer.addProperty("message", fail.getMessage());
        }
        CountDownLatch stall = hold;
        if (stall != null) {
            try {
                stall.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String replaced = nextBody;
        nextBody = null;
        byte[] bytes = (replaced != null ? replaced : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The file under the files folder that the path names, or 404 when it is not there. */
    private static void serveFile(HttpExchange exchange, Path files) throws IOException {
        Path file = files.resolve(exchange.getRequestURI().getPath().substring(FILES.length()));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    synchronized JsonObject answer(String path, Map<String, String> form) throws Fail {
        switch (path) {
            case "apiBtcMine":
                need(form, "version_code");
                return apiBtcMine();
            case "initial":
                return initial(need(form, "imei_no"), need(form, "version_code"));
            case "application":
                user(form);
                return list("content", state.apps, "Try an app to earn " + state.settings.income_type);
            case "install_app":
                return installApp(user(form), need(form, "package_name"), need(form, "app_id"));
            case "click":
                return report(user(form), "install", need(form, "click_status"));
            case "impression":
                return report(user(form), "impression", need(form, "impression_status"));
            case "video_task":
                return report(user(form), "impression", need(form, "video_status"));
            case "getClickConfigs":
                return counters(user(form));
            case "task":
                return task(user(form), need(form, "type"));
            case "team_status":
                return teamStatus(user(form));
            case "network":
                return network(user(form));
            case "news":
                user(form);
                return list("content", state.news, null);
            case "getSupportTitle":
                user(form);
                return list("content", state.support_titles, null);
            case "support_request":
                return supportRequest(user(form), need(form, "title"), need(form, "question"));
            case "support_history":
                return supportHistory(user(form));
            default:
                throw new Fail("Unknown request: " + path);
        }
    }

    private static String need(Map<String, String> form, String name) throws Fail {
        String value = form.get(name);
        if (value == null || value.isEmpty()) throw new Fail("Missing field: " + name);
        return value;
    }

    private User user(Map<String, String> form) throws Fail {
        String id = need(form, "user_id");
        for (User user : state.users) {
            if (user.id.equals(id)) return user;
        }
        throw new Fail("Unknown user: " + id);
    }

    private JsonObject list(String key, List<?> items, String message) {
        JsonObject answer = new JsonObject();
        answer.add(key, gson.toJsonTree(items));
        if (message != null) answer.addProperty("message", message);
        return answer;
    }

    private JsonObject apiBtcMine() {
        JsonObject answer = new JsonObject();
        answer.addProperty("main_api", state.settings.main_api);
        answer.addProperty("otp_api", state.settings.otp_api);
        return answer;
    }

    private JsonObject initial(String imei, String versionCode) {
        User found = null;
        for (User user : state.users) {
            if (imei.equals(user.imei)) found = user;
        }
        if (found == null) {
            found = new User();
            found.id = String.valueOf(state.users.size() + 1);
            found.imei = imei;
            found.username = "User " + found.id;
            found.mobile_no = "";
            found.balance = "0.00";
            found.status = "pending";
            found.parent = "";
            state.users.add(found);
        }
        Settings s = state.settings;
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", found.id);
        answer.addProperty("mobile_no", found.mobile_no);
        answer.addProperty("balance", found.balance);
        answer.addProperty("income_type", s.income_type);
        answer.addProperty("main_message", s.main_message);
        answer.addProperty("ads_path", s.ads_path);
        answer.addProperty("ads_link", s.ads_link);
        answer.addProperty("ads_clickable", s.ads_clickable);
        answer.add("banner_ids", gson.toJsonTree(s.banner_ids));
        answer.add("full_screen_ids", gson.toJsonTree(s.full_screen_ids));
        return answer;
    }

    private static void credit(User user, String amount) {
        user.balance = new BigDecimal(user.balance).add(new BigDecimal(amount)).setScale(2).toPlainString();
    }

    private JsonObject installApp(User user, String packageName, String appId) throws Fail {
        App app = null;
        for (App candidate : state.apps) {
            if (candidate.id.equals(appId)) app = candidate;
        }
        if (app == null) throw new Fail("Unknown app: " + appId);
        if (!app.packageName().equals(packageName)) throw new Fail("The installed app is not " + app.name);
        if (!user.creditedApps.add(app.id)) throw new Fail(app.name + " was already credited");
        credit(user, app.amount);
        JsonObject answer = new JsonObject();
        answer.addProperty("balance", user.balance);
        answer.addProperty("message", app.amount + " " + state.settings.income_type + " credited for " + app.name);
        return answer;
    }

    /** Counts one impression or install task, a success ("1") credited, else a failure. */
    private JsonObject report(User user, String kind, String status) {
        boolean success = status.equals("1");
        if (kind.equals("impression")) {
            user.totalImpression++;
            if (success) user.successImpression++; else user.failImpression++;
        } else {
            user.totalInstall++;
            if (success) user.successInstall++; else user.failInstall++;
        }
        if (success) {
            credit(user, kind.equals("impression") ? state.settings.impression_amount : state.settings.install_amount);
        }
        JsonObject answer = counters(user);
        answer.addProperty("message", success ? "Task done, your account is credited" : "Task not completed, nothing credited");
        return answer;
    }

    private JsonObject counters(User user) {
        JsonObject answer = new JsonObject();
        answer.addProperty("balance", user.balance);
        answer.addProperty("totalImpression", String.valueOf(user.totalImpression));
        answer.addProperty("successImpression", String.valueOf(user.successImpression));
        answer.addProperty("failImpression", String.valueOf(user.failImpression));
        answer.addProperty("totalInstall", String.valueOf(user.totalInstall));
        answer.addProperty("successInstall", String.valueOf(user.successInstall));
        answer.addProperty("failInstall", String.valueOf(user.failInstall));
        return answer;
    }

    /** Hands out the next task of the type until the day's limit of that type, then complete. */
    private JsonObject task(User user, String type) throws Fail {
        if (!type.equals("impression") && !type.equals("install")) throw new Fail("Unknown task type: " + type);
        String today = LocalDate.now().toString();
        if (!today.equals(user.taskDay)) {
            user.taskDay = today;
            user.tasksToday.clear();
        }
        int handedOut = user.tasksToday.getOrDefault(type, 0);
        JsonObject answer = new JsonObject();
        answer.addProperty("balance", user.balance);
        if (handedOut >= state.settings.daily_limit) {
            answer.addProperty("task", "complete");
            answer.addProperty("message", "You have completed today's " + type + " tasks. Come back tomorrow.");
            return answer;
        }
        user.tasksToday.put(type, handedOut + 1);
        answer.addProperty("task", type);
        if (type.equals("impression")) {
            answer.addProperty("impression_time", String.valueOf(state.settings.impression_time));
            answer.addProperty("message", "Watch the ads until the timer ends");
        } else {
            boolean full = user.totalInstall % 2 == 0;
            answer.addProperty("clickOn", full ? "full" : "banner");
            answer.addProperty("message", full ? "Open the full screen ad and install an app" : "Tap a banner and install an app");
        }
        return answer;
    }

    private List<User> children(User parent) {
        List<User> children = new ArrayList<>();
        for (User user : state.users) {
            if (parent.id.equals(user.parent)) children.add(user);
        }
        return children;
    }

    private List<User> downline(User root) {
        List<User> all = new ArrayList<>();
        Deque<User> queue = new ArrayDeque<>(children(root));
        while (!queue.isEmpty()) {
            User user = queue.poll();
            all.add(user);
            queue.addAll(children(user));
        }
        return all;
    }

    private static String percent(int part, int total) {
        return total == 0 ? "0" : new BigDecimal(part * 100).divide(new BigDecimal(total), 1, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private JsonObject teamStatus(User user) {
        List<User> team = downline(user);
        int active = 0, block = 0;
        for (User member : team) {
            if (member.status.equals("active")) active++;
            if (member.status.equals("block")) block++;
        }
        JsonObject content = new JsonObject();
        content.addProperty("activeUsers", String.valueOf(active));
        content.addProperty("blockUsers", String.valueOf(block));
        content.addProperty("totalUserCount", String.valueOf(team.size()));
        JsonObject answer = new JsonObject();
        answer.addProperty("balance", user.balance);
        answer.addProperty("active_percentage", percent(active, team.size()));
        answer.addProperty("block_percentage", percent(block, team.size()));
        answer.add("content", content);
        return answer;
    }

    private JsonObject network(User user) {
        JsonArray content = new JsonArray();
        for (User member : children(user)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", member.id);
            row.addProperty("username", member.username);
            row.addProperty("mobile_no", member.mobile_no);
            row.addProperty("total_user_count", String.valueOf(downline(member).size()));
            row.addProperty("block_status", member.status.substring(0, 1).toUpperCase() + member.status.substring(1));
            content.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.add("content", content);
        answer.addProperty("message", content.size() + " member(s) of " + user.username);
        return answer;
    }

    private JsonObject supportRequest(User user, String title, String question) {
        Ticket ticket = new Ticket();
        ticket.ticket_no = "TKT" + (1001 + state.tickets.size());
        ticket.user_id = user.id;
        ticket.title = title;
        ticket.question = question;
        ticket.answer = "";
        ticket.status = "pending";
        ticket.question_date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
        ticket.answer_date = "";
        state.tickets.add(ticket);

        JsonObject content = new JsonObject();
        content.addProperty("ticket_no", ticket.ticket_no);
        content.addProperty("question", ticket.question);
        content.addProperty("answer", ticket.answer);
        content.addProperty("status", ticket.status);
        content.addProperty("created", ticket.question_date);
        content.addProperty("answer_date", ticket.answer_date);
        JsonObject answer = new JsonObject();
        answer.add("content", content);
        answer.addProperty("message", "Ticket " + ticket.ticket_no + " raised");
        return answer;
    }

    private JsonObject supportHistory(User user) {
        List<Ticket> mine = new ArrayList<>();
        for (Ticket ticket : state.tickets) {
            if (ticket.user_id.equals(user.id)) mine.add(ticket);
        }
        return list("content", mine, null);
    }
}
