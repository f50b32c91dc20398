package com.garsavan.tvitalia;

import com.google.android.exoplayer2.Player;

import org.junit.Test;

/**
 * The start, with Robolectric as the host: AppTest.open runs the stream stand-in, points chUkraina
 * at it and opens menu as the launcher does. This prints the channel list, taps the first channel
 * and prints the player's state once the loading overlay is gone.
 */
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        for (String name : shownNames()) {
            System.out.println("channel: " + name);
        }
        click(row(0));
        waitFor(() -> !loadingShown(), 15000);
        int state = player().getPlaybackState();
        System.out.println("first channel: " + (state == Player.STATE_READY ? "READY" : "not ready, state " + state));
    }
}
