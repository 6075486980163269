/*
 * Exercises MainActivity under Robolectric against the local rental service that Launch starts,
 * with the main and executor threads driven by Launch.settle after each step. State reaches the
 * app in two ways: session ids registered with api().checkout before a link is opened, or
 * credentials written straight into the app's "cf_native" preferences under "rentals". Each test
 * opens the activity from the launcher, optionally hands it a link, then checks the visible texts,
 * the saved credentials, the started intents or the player. Helpers find and click views by exact
 * text and wait for real playback of a streamed media item.
 */
package com.mirozo.player;

import static com.mirozo.player.Launch.api;
import static com.mirozo.player.Launch.open;
import static com.mirozo.player.Launch.settle;
import static com.mirozo.player.Launch.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Appended to each checkout session id so that every rent() call registers a distinct checkout
     * with the shared api, e.g. the first call uses "cs_live_rent0abcdefghijkl" and the next
     * "cs_live_rent1abcdefghijkl".
     */
    static int checkouts;

    /**
     * The tests read and seed the app's credentials through this preferences file, under the key
     * "rentals".
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("cf_native", Context.MODE_PRIVATE); }

    /** A completed paid checkout of these titles, exchanged for its token and saved as the app saves it. */
    static void rent(String... titles) throws Exception {
        String sid = "cs_live_rent" + checkouts++ + "abcdefghijkl";
        // A null claim records the checkout as paid rather than free.
        api().checkout(sid, null, titles);
        // Called on the api object directly, not over HTTP; a second exchange of the same session
        // returns the same token, so the app and the test agree on it.
        String token = api().exchange(sid, null);
        // Replaces the whole "rentals" array with this one credential, so a second rent() in a
        // test overwrites the first; commit() writes synchronously, before the activity is opened.
        prefs().edit().putString("rentals", new JSONArray().put(new JSONObject().put("kind", "paid").put("token", token)).toString()).commit();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the argument exactly,
     * or null when none matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    /**
     * A missing button makes find return null and this throws; settle afterwards lets work started
     * by the click finish on the executor and then on the main looper.
     */
    static void click(MainActivity activity, String text) throws Exception { find(activity.getWindow().getDecorView(), text).performClick(); settle(activity); }

    static void awaitPlaying(MainActivity activity) throws Exception {
        // Polls up to 200 times, about five seconds: the real sleep gives background threads time,
        // while idling the main looper by the same 25 ms runs the player's posted work.
        for (int i = 0; i < 200 && !activity.player.isPlaying(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); }
        assertTrue(activity.player.isPlaying());
        // Playback must come from the api's media path, not from any other source.
        assertTrue(activity.player.getCurrentMediaItem().localConfiguration.uri.toString().startsWith(api().url() + "/v1/player/media?"));
    }

    @Test
    public void launcherOpensTheEmptyLibrary() throws Exception {
        MainActivity activity = open(null).get();
        List<String> screen = texts(activity.getWindow().getDecorView());
        // The failure message lists every text on screen.
        assertTrue(screen.toString(), screen.contains("▶  MOVIE HALL"));
        assertSame(activity.player, activity.playerView.getPlayer());
        assertEquals("0 FILMS", activity.count.getText().toString());
        // An empty library shows exactly one text, the empty-state message.
        assertEquals(List.of("Your film library is empty.\nRent a title to add it to this player."), texts(activity.library));
    }

    @Test
    public void paidCheckoutLinkAddsTheFilmAndPlaysIt() throws Exception {
        // The checkout must be recorded before the link arrives, or the exchange answers "not
        // paid".
        api().checkout("cs_live_paid0123456789", null, "harbour");
        MainActivity activity = open("mirozo://rental?session_id=cs_live_paid0123456789").get();
        assertEquals("New rental added", ShadowToast.getTextOfLatestToast());
        JSONObject saved = new JSONArray(prefs().getString("rentals", "[]")).getJSONObject(0);
        // Exchanging again yields the same token, which is the one the app saved.
        assertEquals(api().exchange("cs_live_paid0123456789", null), saved.getString("token"));
        assertEquals("1 FILMS", activity.count.getText().toString());
        assertEquals("The Quiet Harbour", activity.title.getText().toString());
        awaitPlaying(activity);
    }

    @Test
    public void freeCheckoutReturnLinkAddsTheFilm() throws Exception {
        // A free checkout only exchanges when this claim matches the one recorded with it.
        String claim = "0123456789abcdef0123456789abcdef0123456789abcdef";
        api().checkout("cs_live_free0123456789", claim, "lanterns");
        // The https return link is accepted as well as the custom scheme.
        MainActivity activity = open("https://api.player-service.example/v1/rental/native-return?session_id=cs_live_free0123456789&claim=" + claim).get();
        assertEquals("free", new JSONArray(prefs().getString("rentals", "[]")).getJSONObject(0).getString("kind"));
        assertTrue(texts(activity.library).contains("Lanterns of Ferrow"));
    }

    @Test
    public void unpaidOrMalformedLinksSaveNothing() throws Exception {
        // No checkout was recorded for this session, so the import fails and its error appears in
        // the status line.
        ActivityController<MainActivity> app = open("mirozo://rental?session_id=cs_live_unpaid01234567");
        assertEquals("Rental import failed: Checkout cs_live_unpaid01234567 is not paid", app.get().status.getText().toString());
        // The status still names the first session afterwards, so the cs_test_ link produces no
        // new import message.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mirozo://rental?session_id=cs_test_unpaid01234567")));
        settle(app.get());
        assertEquals("Rental import failed: Checkout cs_live_unpaid01234567 is not paid", app.get().status.getText().toString());
        assertFalse(prefs().contains("rentals"));
    }

    @Test
    public void reopeningRestoresSavedRentals() throws Exception {
        rent("harbour", "orchard");
        // Puts a credential whose token was never issued first, then appends the real one from
        // rent(), giving [unknown, real].
        JSONArray saved = new JSONArray().put(new JSONObject().put("kind", "paid").put("token", "ab".repeat(32)));
        prefs().edit().putString("rentals", saved.put(new JSONArray(prefs().getString("rentals", "[]")).get(0)).toString()).commit();
        MainActivity activity = open(null).get();
        // Both films come from the single real token; the unknown credential adds none.
        assertEquals("2 FILMS", activity.count.getText().toString());
        // Card 1 is the second title; a rental that has not been played yet shows the period as
        // not started.
        assertEquals(List.of("Winter Orchard", "Lea Sato", "48 hours starts on first play", "▶ PLAY"), texts(activity.library.getChildAt(1)));
    }

    @Test
    public void playStartsTheRentalPeriod() throws Exception {
        rent("orchard");
        MainActivity activity = open(null).get();
        List<String> shown = new ArrayList<>();
        // Records every status text, so a message that is replaced at once can still be checked.
        activity.status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        click(activity, "▶ PLAY");
        // The refresh that follows at once replaces the status line, so every text it showed is kept.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Playing Winter Orchard · Until ")));
        // After starting, the third text on the card is the end time in place of the "starts on
        // first play" note.
        assertTrue(texts(activity.library).get(2).startsWith("Until "));
        awaitPlaying(activity);
    }

    @Test
    public void expiredRentalAndShopButtonsOpenTheirLinks() throws Exception {
        rent("lanterns");
        MainActivity activity = open(null).get();
        // Playing starts the 48-hour period; an unplayed rental would not expire.
        click(activity, "▶ PLAY");
        // Moves the api's clock 49 hours ahead, one hour past the end of the period.
        api().advanceHours(49);
        click(activity, "↻ MY FILMS");
        assertEquals(List.of("Lanterns of Ferrow", "Jon Mathis", "EXPIRED", "RENT AGAIN"), texts(activity.library.getChildAt(0)));
        // Each pair is a button text and the link it must open: both rent buttons open SHOP and
        // the test button opens TEST.
        for (String[] button : new String[][] {{"RENT AGAIN", MainActivity.SHOP}, {"RENT MORE", MainActivity.SHOP}, {"TEST $0.00", MainActivity.TEST}}) {
            click(activity, button[0]);
            // Started intents are taken off in order, so each check sees the one its own click
            // produced.
            assertEquals(button[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void connectTvSendsActiveRentals() throws Exception {
        rent("harbour");
        MainActivity activity = open(null).get();
        // The code is pending until it is approved once; the service removes it on use.
        String code = api().pairCode();
        // The lowercase code succeeds, so the app upper-cases it before sending; "abc" is rejected
        // in the app for its length; the same code a second time fails because it was used.
        for (String[] attempt : new String[][] {{code.toLowerCase(), "1 active rentals sent to your TV."}, {"abc", "Enter your TV's 8-character code."}, {code, "TV pairing failed: Unknown or used TV code"}}) {
            click(activity, "CONNECT TV");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(attempt[0]);
            // The positive button submits whatever text the dialog's field holds.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle(activity);
            assertEquals(attempt[1], activity.status.getText().toString());
        }
    }

    @Test
    public void leavingWhilePlayingEntersPictureInPicture() throws Exception {
        rent("harbour");
        ActivityController<MainActivity> app = open(null);
        // Leaving while nothing plays must not enter picture-in-picture.
        app.userLeaving();
        assertFalse(app.get().isInPictureInPictureMode());
        click(app.get(), "▶ PLAY");
        awaitPlaying(app.get());
        app.userLeaving();
        assertTrue(app.get().isInPictureInPictureMode());
    }

    @Test
    public void addKeepsFortyWellFormedUniqueCredentials() throws Exception {
        MainActivity activity = open(null).get();
        String token = "ab".repeat(32);
        // These three are all rejected: "gift" is not an accepted kind, upper-case hex is refused,
        // and 65 digits is one too many.
        activity.add("gift", token, true);
        activity.add("paid", token.toUpperCase(), true);
        activity.add("paid", token + "0", true);
        assertTrue(activity.credentials.isEmpty());
        // Each token is 64 lowercase hex digits, e.g. i = 10 gives 63 zeros followed by "a"; 41
        // distinct tokens exceed the limit of 40 by one.
        for (int i = 0; i < 41; i++) activity.add("paid", String.format("%064x", i), true);
        // Repeats the newest token; a duplicate must not add an entry or evict another.
        activity.add("paid", String.format("%064x", 40), true);
        assertEquals(40, activity.credentials.size());
        // Token 0, the oldest, was dropped to make room, so the list now starts at token 1.
        assertEquals(String.format("%064x", 1), activity.credentials.get(0).token);
        // The saved preferences hold the same 40 entries as memory.
        assertEquals(40, new JSONArray(prefs().getString("rentals", "[]")).length());
    }
}
