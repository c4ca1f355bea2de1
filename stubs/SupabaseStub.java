// Stand-in for Supabase (Auth and REST) for Wiwi's SupabaseApi, not Supabase itself: in memory, JDK only,
// serving just the four calls that the app makes. Run: java stubs/SupabaseStub.java [port] (default 54321).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupabaseStub {
    static final Map<String, String[]> users = new HashMap<>(); // email -> {password, id}
    static final Map<String, String> tokens = new HashMap<>(); // access token -> user id
    static final List<String> rows = new ArrayList<>(); // messages as JSON, in created_at order

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 54321), 0);
        server.createContext("/", SupabaseStub::handle);
        server.start();
        System.out.println("Supabase stand-in on port " + server.getAddress().getPort());
    }

    // A JSON string field, left escaped as it came: it is compared and written back as it is.
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static synchronized void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        String auth = x.getRequestHeaders().getFirst("Authorization"), user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        int code = 200; String out;
        // Only the presence of the apikey header is checked, so any value passes here, while
        // Supabase rejects a key that is not the project's.
        if (x.getRequestHeaders().getFirst("apikey") == null) { code = 401; out = "{\"message\":\"No API key found in request\"}"; }
        else if (path.startsWith("/auth/v1/")) {
            String email = field(body, "email"), password = field(body, "password");
            String[] known = users.get(email);
            if (path.endsWith("/signup") && known != null) { code = 422; out = "{\"msg\":\"User already registered\"}"; }
            else if (path.endsWith("/token") && (known == null || !known[0].equals(password))) { code = 400; out = "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid login credentials\"}"; }
            else if (!path.endsWith("/signup") && !path.endsWith("/token")) { code = 404; out = "{\"msg\":\"Not found\"}"; }
            else {
                if (known == null) users.put(email, known = new String[] {password, UUID.randomUUID().toString()});
                // The token is a random UUID, not a signed JWT as Supabase issues, and nothing
                // here ever expires it.
                String token = UUID.randomUUID().toString();
                tokens.put(token, known[1]);
                out = "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"user\":{\"id\":\"" + known[1] + "\",\"email\":\"" + email + "\"}}";
            }
        } else if (!path.equals("/rest/v1/messages")) { code = 404; out = "{\"message\":\"Not found\"}"; }
        else if (user == null) { code = 401; out = "{\"message\":\"Invalid token\"}"; }
        else if (method.equals("POST")) {
            String text = field(body, "text"), owner = field(body, "user_id");
            rows.add("{\"id\":" + (rows.size() + 1) + ",\"user_id\":\"" + owner + "\",\"text\":\"" + text + "\",\"created_at\":\"" + OffsetDateTime.now(ZoneOffset.UTC) + "\"}");
            code = 201; out = "";
        } else out = "[" + String.join(",", rows) + "]";
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
