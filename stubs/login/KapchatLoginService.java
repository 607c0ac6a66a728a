/*
 * Stand-in for the sign-in service that KapchatHelper.initialise posts to, which can't be had
 * here. It listens on loopback only. At its start it makes sure each company's support agent has
 * an XMPP account. For each sign-in it checks the company's keys against
 * companies.properties, makes sure the customer's and the support agent's XMPP accounts exist
 * (ejabberdctl register), and answers the JSON that KapchatLoginResponse reads; unknown keys get
 * an answer with an errorcode. A customer code that starts with "guest" signs in a guest, whose
 * answer carries a ticket and a task.
 *
 * Run: java KapchatLoginService.java PORT COMPANIES_FILE EJABBERDCTL [EJABBERDCTL ARGS...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KapchatLoginService {
    static final Properties companies = new Properties();
    static List<String> ejabberdctl;
    static final AtomicInteger tickets = new AtomicInteger(1000);

    public static void main(String[] args) throws Exception {
        try (FileInputStream in = new FileInputStream(args[1])) {
            companies.load(in);
        }
        ejabberdctl = Arrays.asList(args).subList(2, args.length);
        // The companies' support agents are there before any customer signs in.
        for (String company : companies.stringPropertyNames()) {
            String[] parts = companies.getProperty(company).split(",");
            register(parts[1], parts[2]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/login", KapchatLoginService::login);
        server.start();
        System.out.println("sign-in stand-in listening on 127.0.0.1:" + args[0]);
    }

    static synchronized void login(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(field(body, "customerCode"), field(body, "supportKey"), field(body, "encryptionKey"));
        } catch (Exception e) {
            e.printStackTrace();
            answer = "{\"errorcode\":\"500\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String customerCode, String supportKey, String encryptionKey) throws Exception {
        String company = supportKey == null ? null : companies.getProperty(supportKey);
        if (company == null || customerCode == null || customerCode.isEmpty()) {
            return "{\"errorcode\":\"401\"}";
        }
        String[] parts = company.split(",");
        if (!parts[0].equals(encryptionKey)) {
            return "{\"errorcode\":\"401\"}";
        }
        String user = customerCode.toLowerCase().replaceAll("[^a-z0-9._-]", "_");
        String password = digest(encryptionKey + ":" + user).substring(0, 16);
        if (!register(user, password) || !register(parts[1], parts[2])) {
            return "{\"errorcode\":\"503\"}";
        }
        boolean guest = user.startsWith("guest");
        int task = guest ? tickets.incrementAndGet() : 0;
        return "{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"sid\":\"" + parts[1] + "\""
                + ",\"name\":\"" + user + "\",\"status\":\"active\",\"cm_id\":1,\"customer_id\":\"" + user + "\""
                + ",\"resourcePrefix\":\"" + parts[3] + "\",\"leadid\":" + (Math.abs(user.hashCode()) % 100000)
                + ",\"taskid\":" + task + ",\"ticketid\":" + (guest ? "\"TKT-" + task + "\"" : "null")
                + ",\"bpartner\":\"" + parts[4] + "\",\"baccess\":\"" + parts[5] + "\",\"bkey\":\"" + parts[6] + "\"}";
    }

    /** Creates the account; one that exists already keeps its password, which is the same. */
    static boolean register(String user, String password) throws Exception {
        List<String> command = new ArrayList<>(ejabberdctl);
        command.addAll(Arrays.asList("register", user, "localhost", password));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = process.waitFor();
        return code == 0 || output.contains("already registered");
    }

    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static String digest(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
