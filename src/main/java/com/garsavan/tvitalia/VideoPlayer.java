/*
 * Plays an HLS stream with ExoPlayer inside a given PlayerView, and moves the surrounding
 * FrameLayout into a full-screen dialog and back. setURL must be called before play(). play()
 * first tears down any earlier player through destroy() and then builds a new one. A listener on
 * that player hides the loading indicator reached through menu once the stream is ready, rebuilds
 * the player after an error, and keeps the play/pause button icon in step. openFullScreen
 * remembers the frame's original parent so that closeFullScreen, also run by the dialog's back
 * key, can put the frame back there.
 */
package com.garsavan.tvitalia;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class VideoPlayer implements InterfaceVideoPlayer {

    private String url;
    private SimpleExoPlayer player;
    private Context context;
    private PlayerView playerView;
    private FrameLayout frameLayout;
    private ViewGroup playerGroup;
    /**
     * Keeps openFullScreen from moving the frame a second time while it is already in the dialog;
     * getFullScreen reports it.
     */
    private boolean isFullScreen = false;
    private Dialog fullScreenDialog;

    VideoPlayer(Context context, PlayerView playerView, FrameLayout frameLayout) {
        this.context = context;
        this.playerView = playerView;
        this.frameLayout = frameLayout;

        // Pressing back in the dialog first returns the frame to its original parent, then lets
        // the dialog handle back and close itself.
        fullScreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                closeFullScreen();
                super.onBackPressed();
            }
        };
        playerView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call starts from a fresh player, because destroy() releases any earlier one first; the
     * stream comes from whatever url setURL stored last.
     */
    public void play() {
        destroy();

        // Default connect and read timeouts. The final false refuses redirects that switch between
        // http and https.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(
                menu.getUserAgentMobile(),
                null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                false);

        AdaptiveTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        // Adaptive track selection lets ExoPlayer switch between the HLS stream's quality variants
        // as bandwidth changes.
        player = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(new DefaultTrackSelector(trackSelectionFactory))
                .build();

        // The view is bound to the new player here, since the player it showed before was released
        // by destroy().
        playerView.setPlayer(player);

        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(url));

        player.prepare(mediaSource);

        player.addListener(new Player.EventListener() {
            // Set once this stream has played, so a stream that never loads is not rebuilt again.
            boolean played;

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    played = true;
                    menu.imageCircle.clearAnimation();
                    menu.layoutLoading.setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);

                } else if (playbackState == Player.STATE_IDLE && played && player.getPlayerError() != null) {
                    // Playback dropped back to idle on an error, not on destroy()'s stop: restart the stream
                    Log.e("ErrorPlayer", "=" + playbackState);
                    // This call releases the player whose listener is running and creates another
                    // with its own listener, whose played flag starts false.
                    play();
                }
                // Runs on every state change, so the button icon follows playWhenReady even when
                // playback was changed elsewhere.
                setImagePlayPause();
            }
        });

        // Playback begins by itself as soon as enough of the stream is buffered.
        player.setPlayWhenReady(true);
    }

    /**
     * Does nothing when no player exists yet or destroy() has run.
     */
    public void pause() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            }
        }
    }

    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void playPause() {
        // With no player yet, a toggle starts the stream instead of pausing it.
        if (player == null) {
            play();
            return;
        }

        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        } else {
            player.setPlayWhenReady(true);
        }
        setImagePlayPause();
    }

    /**
     * Reads the player field, so it is only valid while a player exists: the pause icon is shown
     * while playWhenReady is true, and the play icon otherwise.
     */
    private void setImagePlayPause() {
        if (player.getPlayWhenReady()) {
            menu.btnPlayPause.setImageResource(R.mipmap.ic_pause);
        } else {
            menu.btnPlayPause.setImageResource(R.mipmap.ic_play);
        }
        Log.e("TestingPP", "player = " + player.getPlayWhenReady());
    }

    public void openFullScreen() {
        if (player == null) return;
        if (isFullScreen) return;

        // The original parent is remembered so that closeFullScreen can reinsert the frame where
        // it came from.
        playerGroup = (ViewGroup) frameLayout.getParent();
        playerGroup.removeView(frameLayout);
        fullScreenDialog.addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenDialog.show();
        isFullScreen = true;
    }

    public void closeFullScreen() {
        // A null playerGroup means full screen was never opened, so there is nothing to move back.
        if (playerGroup == null) return;

        ViewGroup parent = ((ViewGroup) frameLayout.getParent());
        parent.removeView(frameLayout);
        // The frame is appended as the last child of its original parent, at full width and a
        // fixed height of 600 pixels, whatever size it had before.
        playerGroup.addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        fullScreenDialog.dismiss();
        isFullScreen = false;
    }

    public boolean getFullScreen() {
        return isFullScreen;
    }

    /**
     * After stop and release the field is nulled, so pause, resume and openFullScreen do nothing,
     * and playPause builds a new player.
     */
    public void destroy() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Takes effect only on the next play(); a stream that is already playing keeps its old URL.
     */
    public void setURL(String url) {
        this.url = url;
    }
}
