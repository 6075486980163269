package com.mirozo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void launcherOpensTheEmptyLibrary() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        activity.executor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen.toString(), screen.contains("▶  MOVIE HALL"));
        assertSame(activity.player, activity.playerView.getPlayer());
        assertEquals("0 FILMS", activity.count.getText().toString());
        assertEquals(List.of("Your film library is empty.\nRent a title to add it to this player."), texts(activity.library));
    }
}
