/*
 * Stand-in for the app's change-PIN server, which is not to be had here: a plain HTTP server.
 * GET answers 200; a POST of ServerRequest's form answers {"0001": "00" or "01", "0101": encrypted message}.
 * Start: java stubs/server/PinServer.java PORT IDMEM:PIN ...
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PinServer {

    public static HttpServer start(int port, final Map<String, String> pins) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String reply = "OK";
                if ("POST".equals(exchange.getRequestMethod())) {
                    Map<String, String> form = new HashMap<String, String>();
                    for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                        String[] pair = field.split("=", 2);
                        form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
                    }
                    reply = changePin(pins, form);
                }
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static String changePin(Map<String, String> pins, Map<String, String> form) {
        String member = form.get("idmem");
        String code = "01";
        String message;
        if (!pins.containsKey(member)) {
            message = "Member tidak dikenal";
        } else if (!pins.get(member).equals(form.get("pinlama"))) {
            message = "PIN lama salah";
        } else if (!String.valueOf(form.get("pinbaru")).equals(form.get("ulangpinbaru"))) {
            message = "PIN baru tidak sama";
        } else {
            pins.put(member, form.get("pinbaru"));
            code = "00";
            message = "PIN berhasil diganti";
        }
        return "{\"0001\":\"" + code + "\",\"0101\":\"" + encrypt(message) + "\"}";
    }

    // AES/ECB/PKCS5Padding under the app's empty key (16 zero bytes), as Base64 text
    private static String encrypt(String message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> pins = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            String[] member = args[i].split(":", 2);
            pins.put(member[0], member[1]);
        }
        start(Integer.parseInt(args[0]), pins);
        System.out.println("http://localhost:" + args[0] + "/");
    }
}
