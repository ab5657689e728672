/*
 * Each path is wired through handle(), which parses the request body as a JSON object, passes it
 * to the action and sends back the reply. If the reply carries a "code" field, handle() strips it
 * and uses it as the HTTP status; otherwise the status is 200. A request that cannot be parsed
 * gets a 400. The calls must come in order. charge() stores a fresh token with its OTP in otps,
 * resend() replaces that OTP, and validate() works only while the token is still stored. After a
 * matching OTP, validate() removes the token before it decides whether to approve or decline.
 */
package ng.simplepay.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A STAND-IN for the payment gateway, which is a billing service and is not rebuilt here. It
 * serves POST /charge, /validate and /resend on loopback, checks what it is sent, asks for a PIN
 * for card numbers that start with 5 and for a BVN for all others, and prints each OTP on its
 * console in place of an SMS. It answers unpaid (402, declined) unless a test calls approve().
 */
public class StandInGateway {
    private final HttpServer server;
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean approve = false;
    private volatile String lastOtp;

    public StandInGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/charge", this::charge);
        handle("/validate", this::validate);
        handle("/resend", this::resend);
        server.start();
    }

    /** For tests only: payments with a right OTP are approved from now on. */
    public void approve() {
        approve = true;
    }

    /** The OTP most recently sent, as a test would read it from the SMS. */
    public String lastOtp() {
        return lastOtp;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(String path, Function<JsonObject, JsonObject> action) {
        server.createContext(path, exchange -> {
            JsonObject reply;
            try {
                reply = action.apply(JsonParser.parseReader(new InputStreamReader(
                        exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (RuntimeException e) {
                reply = error(400, "message", "The request could not be read");
            }
            int status = reply.has("code") ? reply.remove("code").getAsInt() : 200;
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private JsonObject charge(JsonObject payment) {
        JsonObject errors = new JsonObject();
        String number = text(payment, "number");
        String date = text(payment, "date_expire");
        if (text(payment, "apiKey").isEmpty()) errors.addProperty("apiKey", "An api key is required");
        if (!number.matches("\\d{12,19}") || !luhn(number)) errors.addProperty("number", "The card number is invalid");
        if (!text(payment, "cvv").matches("\\d{3,4}")) errors.addProperty("cvv", "The CVV must have 3 or 4 digits");
        if (!date.matches("(0[1-9]|1[0-2])/\\d{2}") || YearMonth.of(2000 + Integer.parseInt(date.substring(3)),
                Integer.parseInt(date.substring(0, 2))).isBefore(YearMonth.now())) {
            errors.addProperty("date_expire", "The card has expired or the date is invalid");
        }
        if (text(payment, "name").isEmpty()) errors.addProperty("name", "The name on the card is required");
        if (!text(payment, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.addProperty("email", "The email address is invalid");
        if (!text(payment, "phone").matches("\\+\\d{7,15}")) errors.addProperty("phone", "The phone number is invalid");
        if (!text(payment, "amount").matches("0*[1-9]\\d{0,8}")) errors.addProperty("amount", "The amount must be positive");
        if (errors.size() > 0) {
            errors.addProperty("code", 400);
            return errors;
        }
        boolean pin = number.startsWith("5");
        String auth = pin ? "pin" : "bvn";
        if (text(payment, auth).isEmpty()) return status(auth + "_required");
        if (!text(payment, auth).matches(pin ? "\\d{4}" : "\\d{11}")) {
            return error(400, auth, pin ? "The PIN must have 4 digits" : "The BVN must have 11 digits");
        }
        String token = UUID.randomUUID().toString();
        JsonObject reply = status("otp_required");
        reply.addProperty("token", token);
        reply.addProperty("message", sendOtp(token, text(payment, "phone")));
        return reply;
    }

    private JsonObject validate(JsonObject validation) {
        String token = text(validation, "token");
        if (text(validation, "apiKey").isEmpty()) return error(400, "apiKey", "An api key is required");
        if (!text(validation, "otp").equals(otps.get(token))) return error(400, "otp", "The OTP is wrong");
        otps.remove(token);
        if (!approve) return error(402, "message", "The payment was declined");
        JsonObject reply = status("success");
        reply.addProperty("token", "REF-" + UUID.randomUUID());
        return reply;
    }

    private JsonObject resend(JsonObject request) {
        String token = text(request, "token");
        if (text(request, "apiKey").isEmpty() || !otps.containsKey(token)) {
            return error(404, "message", "No payment awaits an OTP under this token");
        }
        JsonObject reply = status("otp_sent");
        reply.addProperty("message", sendOtp(token, "your phone"));
        return reply;
    }

    private String sendOtp(String token, String phone) {
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(token, otp);
        lastOtp = otp;
        System.out.println("Stand-in SMS to " + phone + ": your OTP is " + otp);
        return "Enter the OTP sent to " + phone;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit * 2 / 10;
        }
        return sum % 10 == 0;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString().trim() : "";
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static JsonObject error(int code, String key, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty(key, message);
        reply.addProperty("code", code);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        new StandInGateway(port);
        System.out.println("Stand-in payment gateway on http://localhost:" + port + "/");
    }
}
