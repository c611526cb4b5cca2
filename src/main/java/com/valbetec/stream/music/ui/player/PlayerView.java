/*
 * WebView that drives the player on its loaded page. initialize enables scripts and autoplay
 * without a gesture, exposes a Bridge under BRIDGE_NAME, and loads the raw HTML with a youtube.com
 * base URL. Commands are JavaScript strings evaluated against the page's player object, so they
 * only take effect once the page has created that object. Calls from the page come in through
 * Bridge, which reposts each one to the main looper before it invokes the Callback.
 */
package com.valbetec.stream.music.ui.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.floating.tube.player.R;
import com.valbetec.stream.music.handleevent.PlayerListener;

import java.util.Scanner;

/**
 * A WebView that plays YouTube videos through the IFrame player API page in res/raw/player.html.
 * The page reports back through the PlayerBridge JavaScript interface.
 */
public class PlayerView extends WebView {
    public static final String BRIDGE_NAME = "PlayerBridge";

    /**
     * The page's events: the listener's, plus the play position and the video's length.
     */
    public interface Callback extends PlayerListener {
        void onCurrentTime(float seconds);

        void onDuration(float seconds);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize(Callback callback) {
        getSettings().setJavaScriptEnabled(true);
        // Without this setting the page could not start playback on its own, which both autoplay
        // and the remote play command rely on.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Added before loading, because an interface added later is only visible to the page after
        // the next load.
        addJavascriptInterface(new Bridge(callback), BRIDGE_NAME);
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one string.
        Scanner page = new Scanner(getResources().openRawResource(R.raw.player), "UTF-8").useDelimiter("\\A");
        // The base URL gives the page an https youtube.com origin instead of a blank one.
        loadDataWithBaseURL("https://www.youtube.com", page.next(), "text/html", "utf-8", null);
        page.close();
    }

    public void loadVideo(String videoId, float startSeconds) {
        // The start time is written with Java float formatting, so 90500 ms arrives as 90.5.
        run("player.loadVideoById('" + videoId + "', " + startSeconds + ")");
    }

    public void cueVideo(String videoId, float startSeconds) {
        run("player.cueVideoById('" + videoId + "', " + startSeconds + ")");
    }

    public void play() {
        run("player.playVideo()");
    }

    public void pause() {
        run("player.pauseVideo()");
    }

    public void seekTo(float seconds) {
        run("player.seekTo(" + seconds + ", true)");
    }

    private void run(String script) {
        // No result callback is passed, so a failing script is not reported back here.
        evaluateJavascript(script, null);
    }

    /**
     * Called by the page on the WebView's own thread; each event is handed on on the main thread.
     */
    public static class Bridge {
        private final Callback callback;
        /**
         * Bridge methods run on a WebView background thread, not the UI thread, so this
         * main-looper handler carries every event over to the UI thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        Bridge(Callback callback) {
            this.callback = callback;
        }

        @JavascriptInterface
        public void onReady() {
            // Posting lets the callback touch views safely; events arrive in the order the page
            // sent them.
            mainHandler.post(callback::onPlayerReady);
        }

        @JavascriptInterface
        public void onStateChange(int state) {
            // The state is captured in the lambda, so each posted event keeps its own value.
            mainHandler.post(() -> callback.onPlayerStateChanged(state));
        }

        @JavascriptInterface
        public void onVideoTitle(String title) {
            mainHandler.post(() -> callback.onVideoTitleLoaded(title));
        }

        @JavascriptInterface
        public void onCurrentTime(float seconds) {
            mainHandler.post(() -> callback.onCurrentTime(seconds));
        }

        @JavascriptInterface
        public void onDuration(float seconds) {
            mainHandler.post(() -> callback.onDuration(seconds));
        }
    }
}
