/*
 * Stand-in for the FaceCloud server (not available here), on the real RabbitMQ broker.
 * Consumes queue FaceCloud bound to direct exchange FaceCloud.direct and answers on direct
 * exchange MobleApp.direct with routing key MobleApp.<phone>. Commands: registerfirst (new phone
 * with a valid invitation code -> ok + next 12-digit account and fresh random keys),
 * registersecond (stores the face for the account) and login (right phone and password -> ok
 * with account, face and keys); a refused registerfirst or login gets fail, an unknown account
 * or command no answer. Users are kept while it runs.
 */
package cn.quavevo.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class FaceCloudServer implements AutoCloseable {
    private static final int VALID_MINUTES = 1440;

    private final Connection connection;
    private final Channel channel;
    private final Set<String> invitationCodes;
    private final Map<String, JsonObject> usersByPhone = new HashMap<>();
    private final Map<String, JsonObject> usersByAccount = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public FaceCloudServer(String host, String user, String password, Collection<String> invitationCodes)
            throws IOException, TimeoutException {
        this.invitationCodes = new HashSet<>(invitationCodes);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setUsername(user);
        factory.setPassword(password);
        connection = factory.newConnection();
        channel = connection.createChannel();
        channel.exchangeDeclare("FaceCloud.direct", BuiltinExchangeType.DIRECT);
        channel.queueDeclare("FaceCloud", true, false, false, null);
        channel.queueBind("FaceCloud", "FaceCloud.direct", "FaceCloud");
        channel.exchangeDeclare("MobleApp.direct", BuiltinExchangeType.DIRECT);
        channel.basicConsume("FaceCloud", true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                    throws IOException {
                handle(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        });
    }

    private void handle(JsonObject message) throws IOException {
        JsonObject request = message.getAsJsonObject("request");
        switch (message.get("command").getAsString()) {
            case "registerfirst":
                registerFirst(text(request, "phonecode"), text(request, "password"), text(request, "invitationcode"));
                break;
            case "registersecond":
                JsonObject user = usersByAccount.get(text(request, "account"));
                if (user != null) {
                    user.addProperty("face", text(request, "face"));
                    answer(text(user, "phone"), status("ok"));
                }
                break;
            case "login":
                login(text(request, "phonecode"), text(request, "password"));
                break;
            default:
                break;
        }
    }

    private void registerFirst(String phone, String password, String code) throws IOException {
        if (usersByPhone.containsKey(phone) || !invitationCodes.contains(code)) {
            answer(phone, status("fail"));
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("phone", phone);
        user.addProperty("password", password);
        user.addProperty("account", String.format("%012d", usersByAccount.size() + 1));
        user.addProperty("face", "");
        JsonObject keys = new JsonObject();
        keys.addProperty("conProKey", randomHex(16));
        keys.addProperty("bankMac", randomHex(4));
        keys.addProperty("token", randomHex(10));
        keys.addProperty("userAuth", randomHex(4));
        keys.addProperty("factor", String.format("%08x", System.currentTimeMillis() / 1000)
                + randomHex(3).substring(1) + String.format("%03x", VALID_MINUTES));
        user.add("qrcode", keys);
        usersByPhone.put(phone, user);
        usersByAccount.put(text(user, "account"), user);
        JsonObject response = status("ok");
        response.addProperty("account", text(user, "account"));
        answer(phone, response);
    }

    private void login(String phone, String password) throws IOException {
        JsonObject user = usersByPhone.get(phone);
        if (user == null || !text(user, "password").equals(password)) {
            answer(phone, status("fail"));
            return;
        }
        JsonObject response = status("ok");
        response.addProperty("account", text(user, "account"));
        response.addProperty("face", text(user, "face"));
        response.add("qrcode", user.get("qrcode"));
        answer(phone, response);
    }

    /** Publishes to the exchange only: the app binds its own reply queue, or the answer is dropped. */
    private void answer(String phone, JsonObject response) throws IOException {
        String queue = "MobleApp." + phone;
        JsonObject message = new JsonObject();
        message.add("response", response);
        channel.basicPublish("MobleApp.direct", queue, null, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject status(String status) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        return response;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }
}
