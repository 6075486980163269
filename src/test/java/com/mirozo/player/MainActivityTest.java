package com.mirozo.player;

import static com.mirozo.player.Launch.open;
import static com.mirozo.player.Launch.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensTheEmptyLibrary() throws Exception {
        MainActivity activity = open(null).get();
        List<String> screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen.toString(), screen.contains("▶  MOVIE HALL"));
        assertSame(activity.player, activity.playerView.getPlayer());
        assertEquals("0 FILMS", activity.count.getText().toString());
        assertEquals(List.of("Your film library is empty.\nRent a title to add it to this player."), texts(activity.library));
    }
}
