/*
 * Stand-in for the SMS gateway server that the MIDlet posts to; the real one delivers SMS through
 * carriers and can't be had. It keeps a daily quota per account, guards each session cookie with a
 * captcha, and prints each SMS it would deliver on standard output.
 * Start: java stubs/SmsServer.java [port]   (default 8080, on loopback)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SmsServer {

    static final int DAILY_QUOTA = 5;
    static final Map<String, Integer> quota = new ConcurrentHashMap<>();
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Set<String> passed = ConcurrentHashMap.newKeySet();
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SMS gateway stand-in on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SmsServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        int status = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] body;
        switch (form.getOrDefault("com", "")) {
            case "send":
                body = send(form).getBytes(UTF_8);
                break;
            case "captcha":
                String code = codes.get(form.getOrDefault("cookies", ""));
                if (code == null) {
                    status = 404;
                    body = "Unknown cookie".getBytes(UTF_8);
                } else {
                    type = "image/png";
                    body = picture(code);
                }
                break;
            case "listserver":
                body = ("<listserver>Danh s\u00e1ch m\u00e1y ch\u1ee7:\n" + exchange.getRequestHeaders().getFirst("Host")
                    + "</listserver>").getBytes(UTF_8);
                break;
            case "help":
                body = ("<help>Type a phone number and a message, pick the carrier and press Send. Each account has "
                    + DAILY_QUOTA + " sms a day; a new session asks for the code in a picture first.</help>").getBytes(UTF_8);
                break;
            default:
                status = 400;
                body = "Unknown command".getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String send(Map<String, String> form) {
        String user = form.getOrDefault("username", "");
        if (user.isEmpty()) return reply(0, "Missing account");
        String day = user + " " + LocalDate.now();
        int left = quota.computeIfAbsent(day, d -> DAILY_QUOTA);
        String cookie = form.getOrDefault("cookies", "");
        if (!passed.contains(cookie)) {
            String typed = form.get("captcha");
            if (typed == null || !typed.equals(codes.get(cookie))) {
                cookie = Long.toHexString(random.nextLong());
                codes.put(cookie, String.valueOf(1000 + random.nextInt(9000)));
                return reply(left, "Type the code in the picture") + "<captcha>true</captcha><cookies>" + cookie + "</cookies>";
            }
            passed.add(cookie);
        }
        String phone = form.getOrDefault("phone", "");
        if (phone.isEmpty()) return reply(left, "Missing phone number");
        if (left == 0) return reply(0, "No sms left");
        quota.put(day, left - 1);
        System.out.println("SMS via " + form.get("service") + " to " + phone + ": " + form.get("msg"));
        return reply(left - 1, "Sent to " + phone);
    }

    static String reply(int left, String info) {
        return "<quota>" + left + "</quota>\n<info>" + info + "</info>\n";
    }

    static byte[] picture(String code) throws IOException {
        BufferedImage image = new BufferedImage(60, 24, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 24);
        g.setColor(Color.BLACK);
        g.drawString(code, 12, 17);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
