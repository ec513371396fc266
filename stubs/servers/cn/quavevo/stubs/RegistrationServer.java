/*
 * Stand-in for the registration server (not available here): HTTP POST /pad/phone with the app's
 * RegisterBody JSON answers {"data":{"errCode":n}}: 0 registered; 1 already registered (same
 * phone and name); 2 image missing or not base64; 4 phone not 11 digits; 5 phone taken;
 * 6 employee no. taken; 8 invitation code unknown. Users are kept while it runs.
 */
package cn.quavevo.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegistrationServer implements AutoCloseable {
    /** The registered users' data, as the app sent them. */
    public final List<JsonObject> users = new ArrayList<>();
    private final Set<String> invitationCodes;
    private final HttpServer server;

    public RegistrationServer(int port, Collection<String> invitationCodes) throws IOException {
        this.invitationCodes = new HashSet<>(invitationCodes);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pad/phone", this::handle); // POST
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        int errCode = register(body.getAsJsonObject("data"));
        byte[] answer = ("{\"data\":{\"errCode\":" + errCode + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized int register(JsonObject data) {
        String phone = text(data, "phone");
        if (!phone.matches("\\d{11}")) {
            return 4;
        }
        if (!isBase64Image(text(data, "image"))) {
            return 2;
        }
        if (!invitationCodes.contains(text(data, "invitationCode"))) {
            return 8;
        }
        String employeeNo = text(data, "employeeNo");
        for (JsonObject user : users) {
            if (text(user, "phone").equals(phone)) {
                return text(user, "name").equals(text(data, "name")) ? 1 : 5;
            }
        }
        for (JsonObject user : users) {
            if (!employeeNo.isEmpty() && text(user, "employeeNo").equals(employeeNo)) {
                return 6;
            }
        }
        users.add(data);
        return 0;
    }

    private static boolean isBase64Image(String image) {
        try {
            return !image.isEmpty() && Base64.getDecoder().decode(image).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
