/*
 * Drives the full-screen player through a PlayerHarness. Most tests start playback, expand the
 * floating player and press its full-screen button. They then check how clicks, the notification,
 * home and recent-apps keys and screen events move the video between the activity and the floating
 * windows. Helpers send a broadcast, run the main looper, then deliver whatever the app sent to
 * the service. State lives in PlayBackService's static fields, which the harness resets for each
 * test.
 */
package com.valbetec.stream.music;

import static com.valbetec.stream.music.PlayerHarness.control;
import static com.valbetec.stream.music.PlayerHarness.idle;
import static com.valbetec.stream.music.PlayerHarness.info;
import static com.valbetec.stream.music.PlayerHarness.lastScript;
import static com.valbetec.stream.music.PlayerHarness.ready;
import static com.valbetec.stream.music.PlayerHarness.videos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.core.ssvapp.ui.main.MainActivity;
import com.floating.tube.player.R;
import com.valbetec.stream.music.service.PlayBackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPlayerActivityTest {
    private final PlayerHarness host = new PlayerHarness();

    /** Expands the playing player and presses its full-screen button. */
    private ActivityController<FullScreenPlayerActivity> enterFullScreen() {
        // Playback starts only once; on a second call after the activity was destroyed, the
        // still-running service is reused.
        if (host.controller == null) {
            host.play("mine", videos("a"), 0);
            ready();
        }
        host.send(PlayBackService.ACTION_ZOOM);
        control(R.id.control_full_screen).performClick();
        // Builds the activity from the Intent the click started, so the click must have started
        // one.
        return host.fullScreen();
    }

    private void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        // Runs the receivers on the main looper before deliverSent picks up the service Intents
        // they sent.
        idle();
        host.deliverSent();
    }

    private void homeKey(String reason) {
        // Home and recent-apps presses reach the app as this system broadcast, told apart by the
        // reason extra.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
    }

    private void assertFloatingWithTheVideo() {
        // When the player floats, index 1 holds the video container and index 2 the info view.
        assertSame(PlayBackService.playerWrapContent, PlayBackService.wrapPlayer.getChildAt(1));
        assertSame(info(), PlayBackService.wrapPlayer.getChildAt(2));
        assertTrue(floating());
    }

    private boolean floating() {
        return host.windows().containsAll(Arrays.asList(PlayBackService.trashView, PlayBackService.playerView));
    }

    /** The screen goes off, on (with the terms dialog until "DON'T SHOW AGAIN") and is unlocked. */
    private void assertScreenOffOnAndUnlock() {
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("player.pauseVideo()", lastScript());
        assertEquals(host.app.getString(R.string.youtube_terms), host.notificationTitle());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // The dialog is raised as an application-overlay window rather than inside an activity.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, terms.getWindow().getAttributes().type);
        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button is the "DON'T SHOW AGAIN" choice: it stores SETTING_SHOW_NOTI as
        // false, and the next screen-on brings up no new dialog.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertSame(terms, ShadowDialog.getLatestDialog());
        assertFalse(host.prefs().getBoolean("SETTING_SHOW_NOTI", true));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Unlocking resumes playback, and the notification returns to the video title.
        assertEquals("player.playVideo()", lastScript());
        assertEquals("Title a", host.notificationTitle());
    }

    @Test
    public void fullScreenButtonMovesTheVideoToTheActivityAndBack() {
        FullScreenPlayerActivity activity = enterFullScreen().get();
        assertFalse(floating());
        // The video container now has the activity's window as its root, so it was moved out of
        // the floating window.
        assertSame(activity.getWindow().getDecorView(), PlayBackService.playerWrapContent.getRootView());
        assertEquals("player.playVideo()", lastScript());

        control(R.id.control_full_screen).performClick();
        // The second click sends an Intent to the service, which must be delivered before the
        // floating layout comes back.
        host.deliverSent();
        assertTrue(activity.isFinishing());
        assertFloatingWithTheVideo();
    }

    @Test
    public void keysAndScreenInFullScreen() {
        ActivityController<FullScreenPlayerActivity> activity = enterFullScreen();
        assertScreenOffOnAndUnlock();
        homeKey("homekey");
        assertTrue(activity.get().isFinishing());
        assertFloatingWithTheVideo();
        // Leaving full screen this way gives a 240 px floating window on the default mdpi screen.
        assertEquals(240, PlayBackService.playerLayoutParams.width);

        // The service keeps running, so the next enterFullScreen skips play and only re-enters
        // full screen.
        activity.destroy();
        activity = enterFullScreen();
        homeKey("recentapps");
        assertTrue(activity.get().isFinishing());
        assertFloatingWithTheVideo();
    }

    @Test
    public void launchAppAndCloseFromFullScreenAndFloating() {
        ActivityController<FullScreenPlayerActivity> activity = enterFullScreen();
        control(R.id.control_launch_app).performClick();
        assertTrue(activity.get().isFinishing());
        assertFloatingWithTheVideo();
        assertFalse(PlayBackService.isFullScreen);

        // While the player floats, the same button opens MainActivity instead.
        control(R.id.control_launch_app).performClick();
        Intent main = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        activity.destroy();
        activity = enterFullScreen();
        control(R.id.control_close).performClick();
        assertTrue(activity.get().isFinishing());
        assertFloatingWithTheVideo();
        // Close in full screen first restores the floating layout, and the service then stops
        // itself.
        assertTrue(shadowOf(host.controller.get()).isStoppedBySelf());
    }

    @Test
    public void notificationCloseInFullScreenReturnsTheVideoAndStops() {
        ActivityController<FullScreenPlayerActivity> activity = enterFullScreen();
        host.notificationView().findViewById(R.id.player_notification_close).performClick();
        host.deliverSent();
        assertTrue(activity.get().isFinishing());
        assertFloatingWithTheVideo();
        host.controller.destroy();
        activity.destroy();
        // Destroying both the service and the activity removes every overlay window.
        assertTrue(host.windows().isEmpty());
    }

    @Test
    public void keysAndScreenWhileFloating() {
        host.play("mine", videos("a"), 0);
        ready();
        host.send(PlayBackService.ACTION_ZOOM);
        // While floating, the home key hides both the controls and the info view.
        homeKey("homekey");
        assertEquals(View.GONE, PlayBackService.playerControlView.getVisibility());
        assertEquals(View.GONE, info().getVisibility());
        host.send(PlayBackService.ACTION_ZOOM);
        // Recent apps hides the controls but leaves the info view showing.
        homeKey("recentapps");
        assertEquals(View.GONE, PlayBackService.playerControlView.getVisibility());
        assertEquals(View.VISIBLE, info().getVisibility());
        // The screen-off, screen-on and unlock sequence behaves the same while floating as in full
        // screen.
        assertScreenOffOnAndUnlock();
    }
}
