/*
 * Tests of playback, covering row taps, next and previous, play and pause, fullscreen, the
 * activity lifecycle, the older-device MediaPlayer path, logo loading and recovery after stream
 * errors. The streams come from the local StreamServer, at the urls AppTest.open computed. waitFor
 * moves the looper's clock on and also sleeps, so the player thread and the network can make
 * progress. Whether menu built a new player is checked through object identity: the same Player
 * instance means no rebuild.
 */
package com.garsavan.tvitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

public class PlaybackTest extends AppTest {

    /**
     * Throws if no media item has been set, so it is only called after a channel has been chosen.
     */
    String playing() {
        return player().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void tapOnRowPlaysItsStreamAndHidesLoadingWhenReady() throws Exception {
        // Checked before the looper runs, as a local stream can be READY within one idle().
        row(1).performClick();
        assertTrue(loadingShown());
        assertEquals(urls[1], playing());
        // The overlay stays up until the player reaches READY, which can take up to 15 s.
        assertTrue(waitFor(() -> !loadingShown(), 15000));
        assertEquals(Player.STATE_READY, player().getPlaybackState());
    }

    @Test
    public void nextAndPreviousWrapAroundAndWaitWhileFavouritesShow() {
        // From channel 0, next plays 1. Previous from 0 wraps to the last, index 5, and next from
        // there wraps back to 0.
        click(R.id.btnNext);
        assertEquals(urls[1], playing());
        click(R.id.btnPrev);
        assertEquals(urls[0], playing());
        click(R.id.btnPrev);
        assertEquals(urls[urls.length - 1], playing());
        click(R.id.btnNext);
        assertEquals(urls[0], playing());
        // The favourites view is empty here, so next and previous have nothing to switch to and
        // keep the same player.
        click(R.id.btnPref);
        Player before = player();
        click(R.id.btnNext);
        click(R.id.btnPrev);
        assertSame(before, player());
        // A switch stops the old player itself, which is no drop to restart from.
        assertTrue(ShadowLog.getLogsForTag("ErrorPlayer").isEmpty());
    }

    @Test
    public void playPauseStartsTheChannelThenToggles() {
        ImageView button = activity.findViewById(R.id.btnPlayPause);
        // With no row tapped yet, the first press starts channel 0. After that each press toggles
        // playWhenReady and swaps the icon between ic_play and ic_pause.
        click(button);
        assertEquals(urls[0], playing());
        assertTrue(player().getPlayWhenReady());
        click(button);
        assertFalse(player().getPlayWhenReady());
        assertEquals(R.mipmap.ic_play, resourceOf(button));
        click(button);
        assertTrue(player().getPlayWhenReady());
        assertEquals(R.mipmap.ic_pause, resourceOf(button));
    }

    @Test
    public void fullScreenMovesThePlayerIntoADialogAndBackBringsItBack() {
        View frame = activity.findViewById(R.id.frameLayout);
        ViewGroup screen = activity.findViewById(R.id.menuActivity);
        click(row(0));
        // Fullscreen moves the frame into a dialog, which is why its root view becomes the
        // dialog's decor view.
        click(R.id.btnFullscreen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(dialog.getWindow().getDecorView(), frame.getRootView());
        click(frame.findViewById(R.id.btnFullscreen));
        assertSame(screen, frame.getParent());
        click(frame.findViewById(R.id.btnFullscreen));
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertSame(screen, frame.getParent());
        // Leaving fullscreen by back returns the frame to the screen and gives it back its 600 px
        // height.
        assertEquals(600, frame.getLayoutParams().height);
    }

    @Test
    public void leavingPausesUnlessBackgroundPlayAndEndReleasesThePlayer() throws Exception {
        click(row(0));
        // With isBackground false, leaving the screen pauses playback and coming back resumes it.
        controller.pause().stop();
        assertFalse(player().getPlayWhenReady());
        controller.restart().start().resume();
        assertTrue(player().getPlayWhenReady());
        menu.isBackground = true;
        controller.pause().stop();
        assertTrue(player().getPlayWhenReady());
        // The thread is taken before destroy, so the test can watch the released player's thread
        // end.
        Thread playback = ((ExoPlayer) player()).getPlaybackLooper().getThread();
        controller.destroy();
        assertTrue(waitFor(() -> !playback.isAlive(), 5000));
    }

    @Test
    public void oldDevicePlayerPlaysTogglesAndKeepsAspectRatio() throws Exception {
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // Swaps in the MediaPlayer path, which draws on the surface view.
        activity.videoPlayer = new VideoPlayerOld(activity, surface, activity.findViewById(R.id.frameLayout));
        // The device's part: what the stream holds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[0]), new ShadowMediaPlayer.MediaInfo(60000, 100));
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            created[0] = player;
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
        });
        // Run before the tap, so the swapped-in player is set up before the first click.
        idle();
        click(row(0));
        assertTrue(waitFor(() -> !loadingShown(), 2000));
        assertTrue(created[0].isPlaying());
        int width = activity.findViewById(R.id.frameLayout).getWidth();
        ViewGroup.LayoutParams size = surface.getLayoutParams();
        // The width is whichever is smaller: the frame's width, or 600 * 1920 / 1080 = 1066 in
        // integer maths. For 1066 the height is 1066 * 1080 / 1920 = 599, and the tolerance of 1
        // allows for that rounding.
        assertEquals(Math.min(width, 600 * 1920 / 1080), size.width);
        assertEquals(size.width * 1080 / 1920, size.height, 1);
        ImageView button = activity.findViewById(R.id.btnPlayPause);
        click(button);
        assertFalse(created[0].isPlaying());
        assertEquals(R.mipmap.ic_play, resourceOf(button));
        click(button);
        assertTrue(created[0].isPlaying());
        assertEquals(R.mipmap.ic_pause, resourceOf(button));
        View frame = activity.findViewById(R.id.frameLayout);
        click(R.id.btnFullscreen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(dialog.getWindow().getDecorView(), frame.getRootView());
        dialog.onBackPressed();
        assertSame(activity.findViewById(R.id.menuActivity), frame.getParent());
        // Clears the listener set above, so players created later keep their default video size.
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void rowLogoIsLoadedFromTheServer() throws Exception {
        ImageView logo = row(0).findViewById(R.id.itemImage);
        // The logo loads in the background, so the test waits until it arrives; 64 is the width of
        // StreamServer's square logo.
        assertTrue(waitFor(() -> logo.getDrawable() instanceof BitmapDrawable, 5000));
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void droppedStreamIsRebuiltButOneThatFailsToLoadIsNot() throws Exception {
        click(row(0));
        assertTrue(waitFor(() -> !loadingShown(), 15000));
        Player first = player();
        // The network's part: the stream breaks off while it plays.
        ((ExoPlayer) first).createMessage((type, payload) -> {
            throw ExoPlaybackException.createForSource(new IOException("dropped"));
        }).send();
        assertTrue(waitFor(() -> player() != first, 5000));
        // Under /gone every path has four parts, so StreamServer answers 404. The test relies on
        // btnList rebuilding the rows with the new address.
        chUkraina.server = server.address() + "/gone";
        click(R.id.btnList);
        click(row(0));
        Player failed = player();
        assertTrue(waitFor(() -> failed.getPlayerError() != null, 10000));
        // The result is ignored because a timeout is the expected outcome: a stream that never
        // loaded is not rebuilt.
        waitFor(() -> player() != failed, 2000);
        assertSame(failed, player());
    }
}
