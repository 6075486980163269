package com.mirozo.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the rental API, which can't be reached here: it binds 127.0.0.1 on a free port,
 * keeps its state in memory and serves the calls MainActivity makes. Checkouts are unpaid until
 * a test's own call to checkout() records them completed; pairCode() is the TV's part.
 */
public class PlayerApi {
    static final long HOUR = 3600_000L;
    static final String CODES = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final Map<String, String[]> CATALOGUE = Map.of(
            "harbour", new String[] {"The Quiet Harbour", "Ana Reyes"},
            "lanterns", new String[] {"Lanterns of Ferrow", "Jon Mathis"},
            "orchard", new String[] {"Winter Orchard", "Lea Sato"});

    static class Rental { String key, titleId; long started; }
    static class Checkout { String claim, token; String[] titleIds; }

    final HttpServer server;
    final SecureRandom random = new SecureRandom();
    final Map<String, Checkout> checkouts = new HashMap<>();
    final Map<String, List<Rental>> tokens = new HashMap<>();
    final Set<String> codes = new HashSet<>();
    final byte[] wav = silence(180);
    long offset;

    public PlayerApi() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Records a completed checkout: a free one with its claim, a paid one with claim null. */
    public synchronized void checkout(String sessionId, String claim, String... titleIds) {
        Checkout c = new Checkout(); c.claim = claim; c.titleIds = titleIds; checkouts.put(sessionId, c);
    }

    /** A new pending code, as a TV shows it. */
    public synchronized String pairCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(CODES.charAt(random.nextInt(CODES.length())));
        codes.add(code.toString()); return code.toString();
    }

    public synchronized void advanceHours(int hours) { offset += hours * HOUR; }

    long now() { return System.currentTimeMillis() + offset; }

    String hex(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(Character.forDigit(random.nextInt(16), 16));
        return s.toString();
    }

    String expires(Rental r) {
        if (r.started == 0) return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(r.started + 48 * HOUR));
    }

    boolean active(Rental r) { return r.started == 0 || now() < r.started + 48 * HOUR; }

    static String key(JSONObject credential) { return credential.optString("kind") + ":" + credential.optString("token"); }

    /** The rentals of each credential {kind, token} whose kind is the one its token was issued for. */
    List<Rental> rentals(JSONArray credentials) {
        List<Rental> out = new ArrayList<>();
        for (int i = 0; credentials != null && i < credentials.length(); i++) {
            JSONObject c = credentials.optJSONObject(i);
            List<Rental> held = c == null ? null : tokens.get(key(c));
            if (held != null) out.addAll(held);
        }
        return out;
    }

    synchronized String exchange(String sessionId, String claim) throws Failure {
        Checkout c = checkouts.get(sessionId);
        boolean free = claim != null;
        if (c == null || free != (c.claim != null) || free && !claim.equals(c.claim)) throw new Failure(402, "Checkout " + sessionId + " is not paid");
        if (c.token == null) {
            c.token = hex(64); List<Rental> held = new ArrayList<>();
            for (String id : c.titleIds) { Rental r = new Rental(); r.key = hex(16); r.titleId = id; held.add(r); }
            tokens.put((free ? "free:" : "paid:") + c.token, held);
        }
        return c.token;
    }

    synchronized Object answer(String path, Map<String, String> query, JSONObject body) throws Exception {
        switch (path) {
            case "/v1/rental/exchange": return new JSONObject().put("access_token", exchange(query.get("session_id"), null));
            case "/v1/rental/free-exchange": return new JSONObject().put("access_token", exchange(query.get("session_id"), query.getOrDefault("claim", "")));
            case "/v1/player/library": {
                JSONArray sent = body.optJSONArray("rentals");
                for (int i = 0; sent != null && i < sent.length(); i++) if (!tokens.containsKey(key(sent.getJSONObject(i)))) throw new Failure(401, "Unknown rental token");
                JSONArray items = new JSONArray();
                for (Rental r : rentals(sent)) {
                    String[] title = CATALOGUE.get(r.titleId);
                    items.put(new JSONObject().put("key", r.key).put("title_id", r.titleId).put("title", title[0]).put("teacher", title[1]).put("expires_at", expires(r)).put("active", active(r)));
                }
                return new JSONObject().put("items", items);
            }
            case "/v1/player/start": {
                JSONArray credential = new JSONArray().put(body);
                for (Rental r : rentals(credential)) {
                    if (!r.titleId.equals(body.optString("title_id"))) continue;
                    if (!active(r)) throw new Failure(410, "This rental has expired");
                    if (r.started == 0) r.started = now();
                    return new JSONObject().put("media_url", "/v1/player/media?key=" + r.key).put("expires_at", expires(r));
                }
                throw new Failure(404, "This title is not among your rentals");
            }
            case "/v1/player/media":
                for (List<Rental> held : tokens.values()) for (Rental r : held) if (r.key.equals(query.get("key")) && r.started != 0 && active(r)) return wav;
                throw new Failure(403, "No active rental for this stream");
            case "/v1/player/pair/approve": {
                if (!codes.remove(body.optString("code"))) throw new Failure(404, "Unknown or used TV code");
                int count = 0;
                for (Rental r : rentals(body.optJSONArray("rentals"))) if (active(r)) count++;
                return new JSONObject().put("film_count", count);
            }
            default: throw new Failure(404, "Not found");
        }
    }

    void handle(HttpExchange exchange) {
        int code = 200; Object value;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""); }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            value = answer(exchange.getRequestURI().getPath(), query, text.isEmpty() ? new JSONObject() : new JSONObject(text));
        } catch (Failure f) {
            code = f.code; value = "{\"message\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            code = 400; value = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", value instanceof byte[] ? "audio/wav" : "application/json");
        try (OutputStream out = exchange.getResponseBody()) { exchange.sendResponseHeaders(code, bytes.length); out.write(bytes); }
        catch (Exception closedByPlayer) {}
    }

    /** A PCM WAV of silence: 8 kHz, 16-bit, mono. */
    static byte[] silence(int seconds) {
        int data = seconds * 8000 * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes()); le(out, 36 + data, 4); out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, 8000, 4); le(out, 16000, 4); le(out, 2, 2); le(out, 16, 2);
        out.writeBytes("data".getBytes()); le(out, data, 4); out.writeBytes(new byte[data]);
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) { for (int i = 0; i < bytes; i++) out.write(value >> 8 * i); }

    static class Failure extends Exception { final int code; Failure(int code, String message) { super(message); this.code = code; } }
}
