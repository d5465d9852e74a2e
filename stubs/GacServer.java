// Stand-in for the car maker's sign-in and telemetry service behind the app's server URL, which can't be had here.
// It is not the real service: it keeps one account session in memory, "mails" the email code by printing it, and
// reads the car's status from stubs/vehicle.json at each call. JDK only.
// Start from the project's root:  java stubs/GacServer.java [port, default 8765] [access code, default demo]
// The app then points pref server at http://127.0.0.1:8765/charge/api/ and pref code at the access code.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class GacServer {
    static final int MAX_X = 250, PIECE = 50, H = 110, TOLERANCE = 6;
    static final Path VEHICLE = Path.of("stubs", "vehicle.json");
    static final SecureRandom rnd = new SecureRandom();
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    /** One captcha flow: the email, where the hole is, and the code mailed once the piece was placed. */
    static class Flow { String email, code; int hole, holeY; }
    static final Map<String, Flow> flows = new HashMap<>();
    static final Set<String> known = new HashSet<>();
    static boolean loggedIn, authorized;
    static String vin;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String code = args.length > 1 ? args[1] : "demo";
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/charge/api/", ex -> {
            String reply; int status = 200;
            try {
                if (!code.equals(ex.getRequestHeaders().getFirst("x-code"))) { status = 401; reply = fail("unauthorized", "wrong access code (header x-code)"); }
                else synchronized (GacServer.class) { reply = handle(ex.getRequestURI().getPath().substring(12), read(ex)); }
            } catch (Exception e) { status = 500; reply = fail("server", String.valueOf(e)); }
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, b.length); ex.getResponseBody().write(b); ex.close();
        });
        s.start();
        System.out.println("Stand-in listening on http://127.0.0.1:" + port + "/charge/api/ (access code " + code + ")");
    }

    static String handle(String path, Map<String, String> in) throws Exception {
        switch (path) {
            case "gac/captcha": {
                String email = in.getOrDefault("email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("bad_email", "not an email address: " + email);
                Flow f = new Flow(); f.email = email; String id = Long.toHexString(rnd.nextLong());
                flows.put(id, f);
                return "{\"ok\":true,\"flow_id\":\"" + id + "\"," + captcha(f) + "}";
            }
            case "gac/email-send": {
                Flow f = flows.get(in.get("flow_id"));
                if (f == null) return fail("unknown_flow", "start with a new captcha");
                int x = (int) Math.round(Double.parseDouble(in.getOrDefault("x", "-1000")));
                if (Math.abs(x - f.hole) > TOLERANCE) return "{\"retry\":true," + captcha(f) + "}";
                f.code = String.format("%06d", rnd.nextInt(1_000_000));
                boolean register = known.add(f.email);
                System.out.println("email to " + f.email + ": code " + f.code);
                return "{\"ok\":true,\"register\":" + register + "}";
            }
            case "gac/email-login": {
                Flow f = flows.get(in.get("flow_id"));
                if (f == null || f.code == null) return fail("no_code", "no email code was sent for this flow");
                if (!f.code.equals(in.get("code"))) return fail("bad_code", "the email code is wrong");
                flows.remove(in.get("flow_id"));
                loggedIn = true; authorized = false; vin = vehicle().get("vin");
                return "{\"ok\":true,\"vehicles\":[\"" + vin + "\"]}";
            }
            case "gac/accept":
                if (!loggedIn) return fail("not_logged_in", "log in with the email code first");
                if (!in.getOrDefault("auth_code", "").matches("\\d{6}")) return fail("bad_auth_code", "the authorization code has 6 digits");
                authorized = true; return "{\"ok\":true}";
            case "gac/session":
                return "{\"logged_in\":" + loggedIn + ",\"vin_stub\":" + (loggedIn ? "\"" + vin.substring(Math.max(0, vin.length() - 6)) + "\"" : "null") + "}";
            case "gac/status": {
                if (!authorized) return fail("not_authorized", "pair the car first");
                Map<String, String> v = vehicle();
                return "{\"ok\":true,\"soc\":" + v.getOrDefault("soc", "null") + ",\"range_km\":" + v.getOrDefault("range_km", "null")
                        + ",\"locked\":" + v.getOrDefault("locked", "null") + ",\"charging\":" + v.getOrDefault("charging", "false") + "}";
            }
            case "gac/logout": loggedIn = authorized = false; return "{\"ok\":true}";
            default: return fail("not_found", path);
        }
    }

    /** A new hole at a random place; the background with the hole drawn in, and the piece at the hole's height. */
    static String captcha(Flow f) throws Exception {
        f.hole = rnd.nextInt(MAX_X + 1); f.holeY = 10 + rnd.nextInt(H - PIECE - 20);
        BufferedImage bg = new BufferedImage(MAX_X + PIECE, H, BufferedImage.TYPE_INT_RGB), piece = new BufferedImage(PIECE, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bg.createGraphics(); g.setColor(new Color(0x9DB8E0)); g.fillRect(0, 0, MAX_X + PIECE, H);
        g.setColor(new Color(0x1F2A3C)); g.fillRect(f.hole, f.holeY, PIECE, PIECE); g.dispose();
        g = piece.createGraphics(); g.setColor(new Color(0xF59E0B)); g.fillRect(0, f.holeY, PIECE, PIECE); g.dispose();
        return "\"max_x\":" + MAX_X + ",\"bg_b64\":\"" + png(bg) + "\",\"piece_b64\":\"" + png(piece) + "\"";
    }
    static String png(BufferedImage i) throws Exception { ByteArrayOutputStream o = new ByteArrayOutputStream(); ImageIO.write(i, "png", o); return Base64.getEncoder().encodeToString(o.toByteArray()); }

    /** The car as stubs/vehicle.json says now: vin, soc, range_km, locked, charging. */
    static Map<String, String> vehicle() throws Exception { return fields(Files.readString(VEHICLE)); }
    static Map<String, String> read(HttpExchange ex) throws Exception { return fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
    /** The fields of a flat JSON object; a string keeps its text, anything else its literal. */
    static Map<String, String> fields(String json) {
        Map<String, String> m = new HashMap<>();
        for (Matcher k = FIELD.matcher(json); k.find(); ) m.put(k.group(1), k.group(3) != null ? k.group(3) : k.group(2));
        return m;
    }
    static String fail(String error, String detail) { return "{\"ok\":false,\"error\":\"" + error + "\",\"detail\":\"" + detail.replace("\"", "'") + "\"}"; }
}
