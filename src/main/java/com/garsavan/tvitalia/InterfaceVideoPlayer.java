/*
 * Declares the playback controls a player offers: start, pause and resume toggling, full-screen
 * switching, teardown and the stream URL.
 */
package com.garsavan.tvitalia;

public interface InterfaceVideoPlayer {

    void pause();
    void resume();
    void play();
    void playPause();
    void openFullScreen();
    void closeFullScreen();
    boolean getFullScreen();
    void destroy();
    void setURL(String url);

}
