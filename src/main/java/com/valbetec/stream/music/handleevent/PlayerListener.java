package com.valbetec.stream.music.handleevent;

/**
 * Events of the web player. States are the YouTube IFrame API's: 0 ended, 1 playing, 2 paused,
 * 3 buffering, 5 cued.
 */
public interface PlayerListener {
    void onPlayerReady();

    void onPlayerStateChanged(int state);

    void onVideoTitleLoaded(String title);
}
