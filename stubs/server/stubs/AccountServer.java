package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the account server behind RainbowConstants.BASE_URL, on this machine. It takes
 * multipart form posts with a "route": login (username, password) issues a new auth token and
 * revokes the account's old one; logout revokes the token; report_blocked_ip records the report;
 * is_active_user fails once the account's realExpiryDate has passed. All but login need a token
 * the server holds. Answers are JSON with "success" and, on failure, "error_message". Accounts
 * come from stubs/accounts.txt. On its own, with the VPN server stand-in it hands out:
 * mvn test-compile exec:java -Dexec.mainClass=stubs.AccountServer -Dexec.classpathScope=test
 */
public class AccountServer implements Closeable {
    public static final int PORT = 8089, VPN_PORT = 1194;
    private static final String[] DETAILS = {"serverIp", "serverusername", "serverpassword", "expiryDate", "realExpiryDate"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    /** The blocked-server reports received, each the form as sent. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final List<String[]> accounts;
    private final Map<String, String[]> tokens = new HashMap<>();
    private final HttpServer server;

    public AccountServer(int port, List<String[]> accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try (InputStream body = exchange.getRequestBody()) {
                MediaType type = MediaType.get(exchange.getRequestHeaders().getFirst("Content-Type"));
                answer = answer(form(ResponseBody.create(body.readAllBytes(), type))).toString().getBytes(UTF_8);
            } catch (Exception e) {
                answer = ("{\"success\":false,\"error_message\":" + JSONObject.quote(e.toString()) + "}").getBytes(UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public static List<String[]> accounts() throws IOException {
        return Files.readAllLines(Paths.get("stubs/accounts.txt")).stream()
                .filter(line -> !line.startsWith("#")).map(line -> line.split("\\|")).collect(Collectors.toList());
    }

    private static Map<String, String> form(ResponseBody body) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (MultipartReader reader = new MultipartReader(body)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                Matcher name = NAME.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                if (name.find()) {
                    form.put(name.group(1), part.body().readUtf8());
                }
            }
        }
        return form;
    }

    /** The answer to one form, as the HTTP route gives it. */
    public synchronized JSONObject answer(Map<String, String> form) throws JSONException {
        String route = String.valueOf(form.get("route"));
        if (route.equals("login")) {
            for (String[] account : accounts) {
                if (account[0].equals(form.get("username")) && account[1].equals(form.get("password"))) {
                    tokens.values().remove(account);
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, account);
                    JSONObject answer = new JSONObject().put("success", true).put("authtoken", token);
                    for (int i = 0; i < DETAILS.length; i++) {
                        answer.put(DETAILS[i], account[i + 2]);
                    }
                    return answer;
                }
            }
            return failure("Wrong user name or password");
        }
        String[] account = tokens.get(form.get("auth_token"));
        if (route.equals("logout")) {
            tokens.remove(form.get("auth_token"));
            return new JSONObject().put("success", true);
        } else if (account == null) {
            return failure("Invalid or expired session, please log in again");
        } else if (route.equals("report_blocked_ip")) {
            reports.add(form);
        } else if (route.equals("is_active_user")) {
            if (account[6].compareTo(LocalDateTime.now(ZoneOffset.UTC).format(TIME)) < 0) {
                return failure("Subscription ended");
            }
        } else {
            return failure("Unknown route " + route);
        }
        return new JSONObject().put("success", true);
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("error_message", message);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        List<String[]> accounts = accounts();
        new AccountServer(PORT, accounts);
        new VpnServer(VPN_PORT, accounts);
    }
}
