package com.mirozo.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the phone's launcher and browser: starts PlayerApi, points player.api at it and
 * opens MainActivity from the launcher intent; with -Dlink=URL a VIEW intent for that link then
 * reaches it, as the browser hands it back after checkout. It prints the screen's texts and
 * writes target/screen.png.
 * Run with: mvn -q test -Dtest=Launch [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    static PlayerApi api;

    static PlayerApi api() throws Exception {
        if (api == null) { api = new PlayerApi(); System.setProperty("player.api", api.url()); }
        return api;
    }

    /** Opens the app from the launcher; a link then reaches it as the browser hands it back after checkout. */
    static ActivityController<MainActivity> open(String link) throws Exception {
        api();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle(app.get());
        if (link != null) { app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)); settle(app.get()); }
        return app;
    }

    /** Waits for the app's executor and the main looper until the work each hands the other is done. */
    static void settle(MainActivity activity) throws Exception {
        for (int i = 0; i < 6; i++) { activity.executor.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle(); }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = open(System.getProperty("link")).get();
        System.out.println("status: " + activity.status.getText());
        System.out.println("films:  " + activity.count.getText());
        for (int i = 0; i < activity.library.getChildCount(); i++) System.out.println("  " + String.join(" | ", texts(activity.library.getChildAt(i))).replace("\n", " "));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: target/screen.png");
    }
}
