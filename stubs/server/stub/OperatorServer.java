/*
 * The constructor reads accounts.properties and the routing file, then binds both loopback
 * listeners and starts them at once, so a new instance is already serving until stop() halts both
 * without delay. Every registration is answered with status 200 and a JSON code and message. The
 * ID is AES-CBC decrypted with the key and IV taken from the properties, the password is compared
 * case-insensitively, and an empty gcm_id drops the stored token.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the operator's routing server and web server, which can't be had here. On this
 * machine's loopback it serves GET /w4_rda.xml on port 7091 (the routing file w4_rda.xml beside
 * this folder) and POST /gcm.php on the port that the routing file names: the app's
 * {id, pw, gcm_id} is checked against accounts.properties and the user's push token kept.
 */
public class OperatorServer {
    public static final int ROUTING_PORT = 7091;

    /** The push token that each registered user's ID holds. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    private final Properties accounts = new Properties();
    private final HttpServer routing;
    private final HttpServer web;

    public OperatorServer(File dir) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, "accounts.properties"))) {
            accounts.load(in);
        }
        File routingFile = new File(dir, "w4_rda.xml");
        Element server = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(routingFile)
                .getElementsByTagName("server").item(0);
        byte[] routingXml = Files.readAllBytes(routingFile.toPath());

        routing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ROUTING_PORT), 0);
        routing.createContext("/w4_rda.xml", exchange -> send(exchange, routingXml));
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(server.getAttribute("port"))), 0);
        web.createContext("/gcm.php", exchange -> send(exchange, register(exchange).getBytes(StandardCharsets.UTF_8)));
        routing.start();
        web.start();
    }

    public void stop() {
        routing.stop(0);
        web.stop(0);
    }

    /** Code 1 on success; 2 unknown user, 3 wrong password, 4 unreadable request. */
    private String register(HttpExchange exchange) {
        int code;
        String message;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            JSONObject request = new JSONObject(body.toString("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(accounts.getProperty("aes.key").getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(accounts.getProperty("aes.iv").getBytes(StandardCharsets.UTF_8)));
            String id = new String(cipher.doFinal(Base64.getDecoder().decode(request.getString("id"))), StandardCharsets.UTF_8);
            String hash = accounts.getProperty("user." + id);
            String token = request.getString("gcm_id");
            if (hash == null) {
                code = 2;
                message = "unknown user " + id;
            } else if (!hash.equalsIgnoreCase(request.getString("pw"))) {
                code = 3;
                message = "wrong password for " + id;
            } else if (token.isEmpty()) {
                tokens.remove(id);
                code = 1;
                message = "push token of " + id + " removed";
            } else {
                tokens.put(id, token);
                code = 1;
                message = "push token of " + id + " registered";
            }
        } catch (Exception e) {
            code = 4;
            message = "unreadable request: " + e.getMessage();
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        return new JSONObject(answer).toString();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
