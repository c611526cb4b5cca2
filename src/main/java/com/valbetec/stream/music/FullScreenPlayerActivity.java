/*
 * Hosts the floating player's video full screen. onCreate moves the service's shared player
 * wrapper out of its window parent into this activity, resumes playback and registers its own
 * HardwareReceiver. Back, home and recent apps put the wrapper back into the service's wrap
 * player, send the matching action and finish the activity. Screen off, screen on and unlock only
 * forward an action, and the activity stays open. The static instance and isRunning let other code
 * find this activity; isRunning goes false in onDestroy.
 */
package com.valbetec.stream.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valbetec.stream.music.service.HardwareReceiver;
import com.valbetec.stream.music.service.PlayBackService;

/**
 * Shows the service's video with its controls full screen. While it runs the service has dropped
 * its own HardwareReceiver, so this activity listens and tells the service through its actions.
 */
public class FullScreenPlayerActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {
    public static FullScreenPlayerActivity instance;
    public static boolean isRunning;
    private HardwareReceiver hardwareReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        isRunning = true;
        // A view can have only one parent, so the wrapper is removed from the service's layout
        // first; addView throws IllegalStateException for a child that still has a parent.
        RelativeLayout playerWrapContent = PlayBackService.getPlayerWrapContent();
        ((ViewGroup) playerWrapContent.getParent()).removeView(playerWrapContent);
        FrameLayout container = new FrameLayout(this);
        container.addView(playerWrapContent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
        // Moving the view is not enough on its own, so playback is started again explicitly.
        PlayBackService.getPlayerView().play();

        hardwareReceiver = new HardwareReceiver(this);
        hardwareReceiver.setListener(this);
        hardwareReceiver.register();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        hardwareReceiver.unregister();
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        returnToService(PlayBackService.ACTION_FULL_BACK_PRESS);
    }

    /**
     * Puts the video back into the floating player, between its action bar and its info pane,
     * tells the service, and finishes.
     */
    private void returnToService(String action) {
        RelativeLayout playerWrapContent = PlayBackService.getPlayerWrapContent();
        ((ViewGroup) playerWrapContent.getParent()).removeView(playerWrapContent);
        // The wrapper must be detached from this activity's container first, by the same
        // one-parent rule as in onCreate.
        PlayBackService.getWrapPlayer().addView(playerWrapContent, 1);
        // The action is sent before finish so the service learns how the user left while the
        // wrapper is already back in its layout.
        sendToService(action);
        finish();
    }

    private void sendToService(String action) {
        // startService on a running service delivers the intent to its onStartCommand, which is
        // how each action reaches it.
        startService(new Intent(this, PlayBackService.class).setAction(action));
    }

    @Override
    public void onHomePressed() {
        returnToService(PlayBackService.ACTION_FULL_SCREEN_HOME_PRESS);
    }

    @Override
    public void onRecentAppsPressed() {
        returnToService(PlayBackService.ACTION_FULL_SCREEN_RECENT_PRESS);
    }

    @Override
    public void onScreenOff() {
        // Screen events leave the video here; the service only gets told.
        sendToService(PlayBackService.ACTION_FULL_SCREEN_OFF);
    }

    @Override
    public void onScreenOn() {
        sendToService(PlayBackService.ACTION_FULL_SCREEN_ON);
    }

    @Override
    public void onUserPresent() {
        sendToService(PlayBackService.ACTION_FULL_SCREEN_UNLOCK);
    }
}
