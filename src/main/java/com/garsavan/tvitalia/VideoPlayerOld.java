/*
 * Plays a stream URL with Android's MediaPlayer onto a SurfaceView, with the same full-screen
 * handling as VideoPlayer. play() releases any earlier player and registers a surface callback
 * that hands the surface to the player. It then prepares the stream asynchronously; once the
 * stream is prepared, the loading indicator is hidden, playback starts, and the view is resized to
 * the video's aspect ratio. playPause either toggles the current player or, when none exists,
 * starts one.
 */
package com.garsavan.tvitalia;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VideoPlayerOld implements InterfaceVideoPlayer {
    private String url;
    private MediaPlayer player;
    Context context;
    private ViewGroup.LayoutParams goodLayoutParams;
    private SurfaceView playerView;
    private FrameLayout frameLayout;
    private ViewGroup playerGroup;
    private boolean isFullScreen = false;
    private Dialog fullScreenDialog;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback surfaceCallback;

    VideoPlayerOld(Context context, SurfaceView playerView, FrameLayout frameLayout) {
        this.context = context;
        this.playerView = playerView;
        this.frameLayout = frameLayout;
        this.surfaceHolder = playerView.getHolder();

        fullScreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                closeFullScreen();
                super.onBackPressed();
            }
        };
        playerView.setVisibility(View.VISIBLE);
    }

    public void play() {
        destroy();
        try {
            player = new MediaPlayer();

            player.setLooping(false);
            // The last play()'s callback is replaced, so they do not pile up on the holder.
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The field is read when the surface appears, so the display goes to whichever
                    // player the latest play() created.
                    player.setDisplay(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            };
            surfaceHolder.addCallback(surfaceCallback);
            // The view stays invisible until the prepared listener has sized it and shows it
            // again.
            playerView.setVisibility(View.INVISIBLE);
            player.setDataSource(url);
            player.prepareAsync();
            player.setOnPreparedListener(player -> {

                menu.imageCircle.clearAnimation();
                menu.layoutLoading.setVisibility(View.GONE);
                // The lambda's parameter hides the field, so the field is named through
                // VideoPlayerOld.this.
                VideoPlayerOld.this.player.start();
                // Resizing happens here because the video's dimensions are only known once
                // preparation has finished.
                ChangeSizeVideo(playerView.getLayoutParams());
                playerView.setVisibility(View.VISIBLE);
            });

        } catch (Exception e) {
            // A failed data source is logged and its player dropped, so a later toggle builds a new one.
            Log.e("VideoPlayerError", e.toString());
            player.release();
            player = null;
        }
    }

    // Fits the video into the view while keeping its aspect ratio
    private void ChangeSizeVideo(ViewGroup.LayoutParams params) {
        // Scales the video by the smaller of the two view-to-video ratios. For example, with a
        // 1080x600 view and a 1280x720 video, 1080/1280 = 0.84 is more than 600/720 = 0.83, so the
        // height limits: width = 600 * 1.78 = 1066 and height = 600.
        int viewWidth = playerView.getWidth();
        int viewHeight = playerView.getHeight();

        float videoWidth = player.getVideoWidth();
        float videoHeight = player.getVideoHeight();

        float videoProportion = videoWidth / videoHeight;

        if (viewWidth / videoWidth > viewHeight / videoHeight) {
            params.width = (int) (viewHeight * videoProportion);
            params.height = viewHeight;
        } else {
            params.width = viewWidth;
            params.height = (int) (viewWidth / videoProportion);
        }
        // The view's own LayoutParams object is changed in place, and the same object is kept
        // here.
        goodLayoutParams = params;
    }

    /**
     * Both pause and resume do nothing before the first play() or after destroy().
     */
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.start();
        }
    }

    public void playPause() {
        if (player == null) {
            play();
            return;
        }

        // The toggle follows what the player actually reports as playing, not a flag kept here.
        if (player.isPlaying()) {
            pause();
        } else {
            resume();
        }

        // The icon is chosen only after the toggle, from the player's new state.
        if (player.isPlaying()) {
            menu.btnPlayPause.setImageResource(R.mipmap.ic_pause);
        } else {
            menu.btnPlayPause.setImageResource(R.mipmap.ic_play);
        }
    }

    public void openFullScreen() {
        if (player == null) return;
        if (isFullScreen) return;

        // The original parent is remembered so that closeFullScreen can put the frame back there.
        playerGroup = (ViewGroup) frameLayout.getParent();
        playerGroup.removeView(frameLayout);
        fullScreenDialog.addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenDialog.show();
        isFullScreen = true;
    }

    public void closeFullScreen() {
        if (playerGroup == null) return;

        ViewGroup parent = ((ViewGroup) frameLayout.getParent());
        parent.removeView(frameLayout);
        // The frame returns as the last child of its original parent, at full width and a fixed
        // height of 600 pixels.
        playerGroup.addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        fullScreenDialog.dismiss();
        isFullScreen = false;
    }

    public boolean getFullScreen() {
        return isFullScreen;
    }

    /**
     * Nulling the field makes pause and resume do nothing, and makes playPause start a new player.
     */
    public void destroy() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public void setURL(String url) {
        this.url = url;
    }
}
