/*
 * Runs a one-screen film rental player. Rental credentials are loaded from shared preferences and
 * sent to a remote API to list films, and a chosen film streams through an ExoPlayer. Every
 * network call goes through the static request helper on one single-thread executor, so calls run
 * one at a time in the order they were queued. Results are posted back to the UI thread before
 * views or the films list change. The credentials list is changed only on the UI thread, and
 * background tasks read copies of it. A checkout link that arrives is exchanged for a new
 * credential, and the newKey and autoPlay flags let the next library refresh start that film.
 */
package com.mirozo.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Rational;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * A JVM system property named player.api can override this base; every request path and media
     * URL is appended to it. incoming() compares return links with a fixed host rather than with
     * this value.
     */
    static final String API = System.getProperty("player.api", "https://api.player-service.example");
    /**
     * Opened by the RENT MORE button and by the button on any expired film's row.
     */
    static final String SHOP = "https://shop.example/rentals/";
    static final String TEST = "https://buy.stripe.com/PAYMENT_LINK_ID";

    static final int BG = Color.rgb(11, 10, 11);
    static final int PANEL = Color.rgb(25, 21, 23);
    static final int WHITE = 0xFFF2EFEB;
    static final int MUTED = 0xFFCBBFBE;
    /**
     * Despite its name this is a rose tone; it colours the status line and the expiry text of
     * active films.
     */
    static final int BLUE = Color.rgb(201, 111, 118);

    /**
     * One worker thread keeps requests in order, so a refresh queued after a checkout import sees
     * the server state that the import left behind.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds at most 40 entries (enforced in add). Background tasks iterate a copy so they never
     * see it change mid-loop.
     */
    final ArrayList<Credential> credentials = new ArrayList<>();
    /**
     * Replaced as a whole on the UI thread when a refresh finishes; display() renders whatever it
     * holds.
     */
    final ArrayList<Film> films = new ArrayList<>();
    ExoPlayer player;
    PlayerView playerView;
    LinearLayout library;
    TextView status;
    TextView title;
    TextView count;
    /**
     * Volatile because incoming() writes these on the executor thread and refresh's UI callback
     * reads and resets them.
     */
    volatile String newKey = null;
    volatile boolean autoPlay = false;

    @Override
    public void onCreate(Bundle state) {
        // The order matters: credentials load before refresh needs them, and the player exists
        // before screen() attaches it to the PlayerView. incoming() queues its exchange task ahead
        // of the refresh task on the executor.
        super.onCreate(state);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        load();
        player = new ExoPlayer.Builder(this).build();
        screen();
        incoming(getIntent());
        refresh();
    }

    void screen() {
        // fillViewport lets a short layout still fill the screen while a long film list scrolls.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(10), dp(10), dp(10), dp(25));
        scroll.addView(root); setContentView(scroll);

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); root.addView(top);
        // Zero width with weight 1 gives the heading all the space the fixed 112dp button leaves.
        top.addView(label("▶  MOVIE HALL", 19, WHITE, true), new LinearLayout.LayoutParams(0, dp(54), 1));
        Button shop = button("RENT MORE"); top.addView(shop, new LinearLayout.LayoutParams(dp(112), dp(50)));
        shop.setOnClickListener(v -> external(SHOP));

        title = label("MY FILMS", 22, WHITE, true); root.addView(title);
        playerView = new PlayerView(this); playerView.setPlayer(player); playerView.setUseController(true); playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING); playerView.setBackgroundColor(Color.BLACK);
        // Screen width minus the root's 10dp padding on each side. At 1080px and density 2.75,
        // dp(20)=55, so width=1025 and 1025*9/16=576px, which lies between 495 and 1430, so the
        // player is 576px tall.
        int width = getResources().getDisplayMetrics().widthPixels - dp(20);
        // 16:9 player height, clamped between 180dp and 520dp
        root.addView(playerView, new LinearLayout.LayoutParams(MATCH_PARENT, Math.min(dp(520), Math.max(dp(180), width * 9 / 16))));
        root.addView(label("NATIVE VIDEO ENGINE  ·  48-HOUR RENTALS  ·  PICTURE-IN-PICTURE", 11, MUTED, false));
        // message() reuses this view for progress and error text.
        status = label("Loading your personal film library…", 14, BLUE, false); root.addView(status);

        LinearLayout tools = new LinearLayout(this); root.addView(tools, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
        Button reload = button("↻ MY FILMS"); Button trial = button("TEST $0.00"); Button tv = button("CONNECT TV");
        tools.addView(reload, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)); tools.addView(trial, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)); tools.addView(tv, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        reload.setOnClickListener(v -> refresh()); trial.setOnClickListener(v -> external(TEST)); tv.setOnClickListener(v -> pairDialog());

        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); root.addView(bar);
        bar.addView(label("YOUR COLLECTION", 19, WHITE, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        count = label("0 FILMS", 12, MUTED, false); bar.addView(count);
        // Filled and cleared only by display().
        library = new LinearLayout(this); library.setOrientation(LinearLayout.VERTICAL); root.addView(library);
        root.addView(label("Every film keeps its own 48-hour viewing period. New rentals enter this same installed app after checkout.", 12, MUTED, false));
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(10) gives 27.5, which rounds to 28.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Builds a new rounded drawable on each call, with an 11dp radius and a 1dp border, for
     * buttons, rows and the empty-library panel.
     */
    GradientDrawable background(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(11)); d.setStroke(dp(1), 0xFF63474B); return d; }
    /**
     * setTextSize(float) takes sp units, so the sp argument scales with the user's font setting.
     */
    TextView label(String text, int sp, int color, boolean bold) { TextView view = new TextView(this); view.setText(text); view.setTextColor(color); view.setTextSize(sp); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); view.setPadding(dp(8), dp(7), dp(8), dp(7)); return view; }
    Button button(String text) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(WHITE); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setBackground(background(PANEL)); b.setPadding(dp(8), dp(9), dp(8), dp(9)); return b; }
    void external(String url) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }

    /**
     * Stored entries go through add() with persist false, so they are checked again without
     * rewriting preferences. Malformed JSON leaves the list as it was.
     */
    void load() {
        String raw = getSharedPreferences("cf_native", MODE_PRIVATE).getString("rentals", "[]");
        try { JSONArray array = new JSONArray(raw); for (int i = 0; i < array.length(); i++) { JSONObject o = array.optJSONObject(i); if (o != null) add(o.optString("kind"), o.optString("token"), false); } } catch (Exception ignored) {}
    }
    // Accepts only well-formed, unseen credentials and keeps at most 40, dropping the oldest.
    void add(String kind, String token, boolean persist) {
        // The token must be exactly 64 lowercase hex characters, so an uppercase token is
        // rejected. A missing kind arrives as an empty string and is dropped too.
        if (!("free".equals(kind) || "paid".equals(kind)) || !token.matches("[a-f0-9]{64}")) return;
        for (Credential c : credentials) if (c.kind.equals(kind) && c.token.equals(token)) return;
        // The if guards only remove(0); the add that follows always runs. With 40 held, the
        // first-added entry goes and the list stays at 40.
        if (credentials.size() >= 40) credentials.remove(0); credentials.add(new Credential(kind, token));
        if (persist) save();
    }
    /**
     * Overwrites the whole stored array each time; apply() writes asynchronously.
     */
    void save() { JSONArray array = new JSONArray(); try { for (Credential c : credentials) array.put(c.json()); } catch (Exception ignored) {} getSharedPreferences("cf_native", MODE_PRIVATE).edit().putString("rentals", array.toString()).apply(); }

    /**
     * Static and blocking, so every caller invokes it inside an executor task, because Android
     * rejects network calls on the main thread. With no body it sends a GET, and with a body a
     * JSON POST.
     */
    static JSONObject request(String path, JSONObject body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(API + path).openConnection();
        con.setConnectTimeout(17000); con.setReadTimeout(28000); con.setRequestProperty("Accept", "application/json"); con.setRequestProperty("Cache-Control", "no-store");
        if (body != null) { con.setRequestMethod("POST"); con.setDoOutput(true); con.setRequestProperty("Content-Type", "application/json"); byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); try (OutputStream os = con.getOutputStream()) { os.write(bytes); } }
        // For status 400 or above the error stream is read, and it may be null, which leaves the
        // body empty.
        int code = con.getResponseCode(); InputStream stream = code >= 400 ? con.getErrorStream() : con.getInputStream();
        StringBuilder text = new StringBuilder(); if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) text.append(line); }
        // An empty body becomes an empty object, but a non-JSON body throws a JSONException.
        con.disconnect(); JSONObject value = text.length() > 0 ? new JSONObject(text.toString()) : new JSONObject();
        // The error text is taken from "message", else from "error", else it becomes "HTTP " plus
        // the code, for example "HTTP 404".
        if (code >= 400) throw new Exception(value.optString("message", value.optString("error", "HTTP " + code))); return value;
    }

    void refresh() {
        message("Refreshing your film library…");
        // Copied on the UI thread before the task starts, because add() may change the list while
        // the request runs.
        ArrayList<Credential> snapshot = new ArrayList<>(credentials);
        executor.execute(() -> {
            try {
                ArrayList<Film> loaded = new ArrayList<>(); Set<String> seen = new HashSet<>(); Exception failed = null; int answered = 0;
                for (Credential credential : snapshot) {
                    JSONArray one = new JSONArray().put(credential.json());
                    // A credential the server rejects is skipped so the others' films still load;
                    // the error is shown only when no credential was answered.
                    JSONArray result; try { result = request("/v1/player/library", new JSONObject().put("rentals", one)).optJSONArray("items"); answered++; } catch (Exception e) { failed = e; continue; }
                    // A server answer without an items array still counts as answered but adds no
                    // films.
                    if (result == null) continue;
                    // Films are deduplicated by key across credentials, keeping the first seen, so
                    // items without a key all share "" and only one survives. Each film records
                    // the credential that listed it, and playback uses that credential.
                    for (int i = 0; i < result.length(); i++) { JSONObject o = result.getJSONObject(i); String key = o.optString("key"); if (!seen.add(key)) continue; Film f = new Film(); f.key = key; f.id = o.optString("title_id"); f.name = o.optString("title"); f.teacher = o.optString("teacher"); f.expires = o.optString("expires_at"); f.active = o.optBoolean("active"); f.credential = credential; loaded.add(f); }
                }
                // For example, with three credentials where two fail and one answers, that one's
                // films show and no error appears. If all fail, the last error is reported. With
                // no credentials the library simply shows 0 films.
                if (failed != null && answered == 0) throw failed;
                // autoPlay is reset on the first refresh that finishes, even when no film matches;
                // newKey is cleared only when its film is found and started.
                runOnUiThread(() -> { films.clear(); films.addAll(loaded); display(); status.setText(loaded.size() + " film(s) in your standalone player."); if (autoPlay) { autoPlay = false; for (Film film : films) if (film.key.equals(newKey)) { newKey = null; playFilm(film); break; } } });
            } catch (Exception e) { message("Library connection unavailable: " + e.getMessage()); }
        });
    }

    /**
     * Parses server times as UTC and shows them in the device's locale and time zone. An empty
     * value gives the first-play text, and an unparseable one gives "Rental active".
     */
    String expiry(String value) { if (value == null || value.isEmpty()) return "48 hours starts on first play"; try { SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); source.setTimeZone(TimeZone.getTimeZone("UTC")); Date date = source.parse(value); if (date != null) return "Until " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date); } catch (Exception ignored) {} return "Rental active"; }
    /**
     * Rebuilds every row from films. The row's button starts an active film or opens the shop for
     * an expired one, and an empty list shows a single placeholder panel.
     */
    void display() { library.removeAllViews(); count.setText(films.size() + " FILMS"); if (films.isEmpty()) { TextView empty = label("Your film library is empty.\nRent a title to add it to this player.", 16, MUTED, false); empty.setGravity(Gravity.CENTER); empty.setBackground(background(PANEL)); empty.setPadding(dp(15), dp(32), dp(15), dp(32)); library.addView(empty); return; } for (Film film : films) { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(8), dp(8), dp(8)); row.setBackground(background(PANEL)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(111)); params.setMargins(0, dp(6), 0, 0); library.addView(row, params); LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); TextView name = label(film.name, 16, WHITE, true); name.setMaxLines(2); text.addView(name); text.addView(label(film.teacher, 12, MUTED, false)); TextView expiry = label(film.active ? expiry(film.expires) : "EXPIRED", 12, film.active ? BLUE : 0xFFD58C91, false); expiry.setMaxLines(1); text.addView(expiry); Button play = button(film.active ? "▶ PLAY" : "RENT AGAIN"); row.addView(play, new LinearLayout.LayoutParams(dp(107), dp(60))); play.setOnClickListener(v -> { if (film.active) playFilm(film); else external(SHOP); }); } }

    void playFilm(Film film) {
        message("Preparing " + film.name + "…");
        executor.execute(() -> {
            try {
                // Uses the film's own credential, not every stored one.
                JSONObject result = request("/v1/player/start", new JSONObject().put("kind", film.credential.kind).put("token", film.credential.token).put("title_id", film.id));
                String media = result.getString("media_url");
                // Only a relative path with this prefix is accepted, so the stream is always
                // fetched from the API base.
                if (!media.startsWith("/v1/player/media?")) throw new Exception("Unexpected stream address");
                // The player is stopped and cleared before the new item is set, and refresh() then
                // reloads the rows with the state the server holds after the start.
                runOnUiThread(() -> { title.setText(film.name); status.setText("Playing " + film.name + " · " + expiry(result.optString("expires_at"))); player.stop(); player.clearMediaItems(); player.setMediaItem(MediaItem.fromUri(API + media)); player.prepare(); player.play(); refresh(); });
            } catch (Exception e) { message("Playback failed: " + e.getMessage()); }
        });
    }

    /**
     * Can be called from any thread; the null check covers calls made before screen() has built
     * the status view.
     */
    void message(String value) { runOnUiThread(() -> { if (status != null) status.setText(value); }); }
    /**
     * setIntent makes later getIntent() calls return this link rather than the one that launched
     * the activity.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); incoming(intent); }
    // Imports a completed checkout arriving through the custom scheme or the API's return link.
    void incoming(Intent intent) {
        if (intent == null || intent.getData() == null) return; Uri data = intent.getData();
        boolean custom = "mirozo".equals(data.getScheme()) && "rental".equals(data.getHost());
        // The host is fixed here, and the path must match exactly.
        boolean app = "https".equals(data.getScheme()) && "api.player-service.example".equals(data.getHost()) && "/v1/rental/native-return".equals(data.getPath());
        if (!custom && !app) return; String sid = data.getQueryParameter("session_id"), claim = data.getQueryParameter("claim");
        // A session id must start with cs_live_ and have at least 12 more letters, digits or
        // underscores; otherwise the link is ignored without a message.
        if (sid == null || !sid.matches("cs_live_[A-Za-z0-9_]{12,}")) return; message("Adding your purchase to My Films…");
        executor.execute(() -> {
            try {
                String endpoint, kind;
                // Only a claim of exactly 48 lowercase hex characters selects the free exchange; a
                // missing or malformed claim falls back to the paid exchange.
                if (claim != null && claim.matches("[a-f0-9]{48}")) { kind = "free"; endpoint = "/v1/rental/free-exchange?session_id=" + Uri.encode(sid) + "&claim=" + Uri.encode(claim); }
                else { kind = "paid"; endpoint = "/v1/rental/exchange?session_id=" + Uri.encode(sid); }
                // Handed to the UI thread, where other code reads credentials, ahead of the
                // refresh posted below; the token format check in add() still applies.
                String token = request(endpoint, null).getString("access_token"); runOnUiThread(() -> add(kind, token, true));
                // Built locally because add() has not yet run on the UI thread, so the list may
                // not contain the new credential at this point.
                JSONArray singleCredential = new JSONArray().put(new Credential(kind, token).json());
                JSONArray items = request("/v1/player/library", new JSONObject().put("rentals", singleCredential)).optJSONArray("items");
                // Only the first returned item becomes the auto-play target.
                newKey = items != null && items.length() > 0 ? items.getJSONObject(0).optString("key") : null; autoPlay = newKey != null;
                // Runnables posted to the UI thread run in order, so the earlier add() finishes
                // before this refresh copies the credentials.
                runOnUiThread(() -> { Toast.makeText(this, "New rental added", Toast.LENGTH_LONG).show(); refresh(); });
            } catch (Exception e) { message("Rental import failed: " + e.getMessage()); }
        });
    }

    void pairDialog() {
        // Shows a one-line input; CONNECT passes its text to pair() and CANCEL closes the dialog.
        EditText input = new EditText(this); input.setSingleLine(true); input.setHint("8-character code"); input.setTextSize(22); int p = dp(10); input.setPadding(p, p, p, p);
        new AlertDialog.Builder(this).setTitle("Connect TV").setMessage("Open My Films on your television, choose Connect TV, and enter its code here.").setView(input).setPositiveButton("CONNECT", (dialog, which) -> pair(input.getText().toString())).setNegativeButton("CANCEL", null).show();
    }
    void pair(String value) {
        String code = value.trim().toUpperCase(Locale.US); if (!code.matches("[A-HJ-NP-Z2-9]{8}")) { message("Enter your TV's 8-character code."); return; }
        message("Connecting to TV…"); ArrayList<Credential> snapshot = new ArrayList<>(credentials);
        // Sends every stored credential; if the reply has no film_count, the message reads 0.
        executor.execute(() -> { try { JSONArray array = new JSONArray(); for (Credential c : snapshot) array.put(c.json()); JSONObject result = request("/v1/player/pair/approve", new JSONObject().put("code", code).put("rentals", array)); message(result.optInt("film_count") + " active rentals sent to your TV."); } catch (Exception e) { message("TV pairing failed: " + e.getMessage()); } });
    }

    /**
     * Enters 16:9 picture-in-picture only while a video is playing; a failure to enter is ignored
     * and playback continues.
     */
    @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); if (player != null && player.isPlaying()) { try { enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build()); } catch (Exception ignored) {} } }
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }
    /**
     * shutdownNow interrupts the running task and drops any queued ones before the activity is
     * destroyed.
     */
    @Override protected void onDestroy() { if (player != null) player.release(); executor.shutdownNow(); super.onDestroy(); }

    /**
     * The JSON shape returned by json() is used both for API requests and for the copy stored in
     * preferences.
     */
    static class Credential { final String kind, token; Credential(String kind, String token) { this.kind = kind; this.token = token; } JSONObject json() throws JSONException { return new JSONObject().put("kind", kind).put("token", token); } }
    /**
     * Filled from one library item; active decides between the play and rent-again buttons.
     */
    static class Film { String key, id, name, teacher, expires; boolean active; Credential credential; }
}
