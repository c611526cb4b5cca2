/*
 * Checks the floating player service on the default mdpi screen, or at xhdpi where a test asks for
 * it. It covers the windows and notification on start, the fallback when the window manager
 * refuses an overlay, and expanding and closing from the notification. It also covers dragging and
 * tapping the video and the song icon, cropping to full width, and the toolbar, change and
 * save-energy actions. Sizes and positions are read from the static playerLayoutParams, so each
 * test depends on the harness resetting them.
 */
package com.valbetec.stream.music.service;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.valbetec.stream.music.PlayerHarness.control;
import static com.valbetec.stream.music.PlayerHarness.drawableRes;
import static com.valbetec.stream.music.PlayerHarness.ready;
import static com.valbetec.stream.music.PlayerHarness.touch;
import static com.valbetec.stream.music.PlayerHarness.videos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.floating.tube.player.R;
import com.valbetec.stream.music.PlayerHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** The default screen is 320 x 470 px at mdpi, so 1 dp is 1 px. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackServiceTest {
    private final PlayerHarness host = new PlayerHarness();

    private static int width() {
        return PlayBackService.playerLayoutParams.width;
    }

    private static int height() {
        return PlayBackService.playerLayoutParams.height;
    }

    @Test
    public void startShowsTheWindowsAndTheNotificationWithTheSavedModes() {
        // Repeat-one and shuffle are saved before start, so the controls show them.
        host.prefs().edit().putInt("SETTING_PLAYER_QUEUE", PlayBackService.REPEAT_ONE)
                .putInt("SETTING_PLAYER_SHUFF", 1).apply();
        PlayBackService service = host.play("mine", videos("a", "b"), 1);

        // The trash window is added before the player window.
        assertEquals(Arrays.asList(PlayBackService.trashView, PlayBackService.playerView), host.windows());
        // The mini width is 160 px, half of the 320 px screen.
        assertEquals(160, width());
        // The height is the 16:9 height of the 160 px width, 320 * 9 / 32 = 90, plus 40 + 4 - 2,
        // giving 132.
        assertEquals(320 * 9 / 32 + 40 + 4 - 2, height());
        // 101 is also the id that notificationView reads.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Title b", host.notificationTitle());
        assertEquals(R.drawable.ic_repeat_one_white_24dp, drawableRes(((android.widget.ImageView) control(R.id.control_repeat)).getDrawable()));
        // With shuffle on, the text shows the primary color; a tap turns shuffle off and the text
        // antique white.
        assertEquals(ContextCompat.getColor(host.app, R.color.colorPrimary), ((TextView) control(R.id.control_shuffle)).getCurrentTextColor());
        control(R.id.control_shuffle).performClick();
        assertEquals(ContextCompat.getColor(host.app, R.color.c_antique_white), ((TextView) control(R.id.control_shuffle)).getCurrentTextColor());
    }

    @Test
    public void refusedOverlayFallsBackAndStillAddsTheWindows() {
        WindowManager real = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        // The proxy throws BadTokenException on the first addView only and forwards every other
        // call to the real window manager.
        boolean[] refused = {false};
        ((ShadowContextImpl) Shadow.extract(host.app.getBaseContext())).setSystemService(Context.WINDOW_SERVICE,
                Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView") && !refused[0]) {
                        refused[0] = true;
                        throw new WindowManager.BadTokenException("permission denied for window type");
                    }
                    return method.invoke(real, args);
                }));
        host.play("mine", videos("a"), 0);
        // Both windows still end up in the real window manager, in order, after the refused add.
        assertEquals(Arrays.asList(PlayBackService.trashView, PlayBackService.playerView),
                ((ShadowWindowManagerImpl) Shadow.extract(real)).getViews());
        assertEquals(160, width());
    }

    /** At xhdpi the 320 dp wide screen is 640 px. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void notificationExpandsThePlayerAndItsCloseStopsTheService() {
        host.play("mine", videos("a", "b"), 0);
        // Tapping the title sends an Intent to the service, which deliverSent delivers.
        host.notificationView().findViewById(R.id.player_notification_title).performClick();
        host.deliverSent();
        assertEquals(View.VISIBLE, PlayBackService.playerControlView.getVisibility());
        // Expanded at xhdpi, the window takes the full 640 px width at the top, with a 16:9 video
        // area of 640 * 9 / 16 = 360 px.
        assertEquals(640, width());
        assertEquals(0, PlayBackService.playerLayoutParams.y);
        assertEquals(360, PlayBackService.playerWrapContent.getLayoutParams().height);

        host.notificationView().findViewById(R.id.player_notification_close).performClick();
        host.deliverSent();
        PlayBackService service = host.controller.get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The repeat mode is stored on close, although this test never set it.
        assertTrue(host.prefs().contains("SETTING_PLAYER_QUEUE"));
        host.controller.destroy();
        // Destroying the service removes both windows.
        assertTrue(host.windows().isEmpty());
    }

    @Test
    public void draggingTheVideoMovesTheWindowAndReleasingOverTheTrashCloses() {
        PlayBackService service = host.play("mine", videos("a"), 0);
        View cover = PlayBackService.playerView.findViewById(R.id.cover_video_view);
        touch(cover, ACTION_DOWN, 0, 0);
        touch(cover, ACTION_MOVE, 30, 40);
        // Moving by 30, 40 gives 40, 140, which is 10 and 100 px more than the move; the song-icon
        // drag shows the same offset.
        assertEquals(40, PlayBackService.playerLayoutParams.x);
        assertEquals(140, PlayBackService.playerLayoutParams.y);
        assertEquals(View.VISIBLE, PlayBackService.trashView.getVisibility());
        assertEquals(R.drawable.view_trash_background, drawableRes(PlayBackService.trashView.getBackground()));

        // At y 400 the trash switches to its activated background.
        touch(cover, ACTION_MOVE, 30, 400);
        assertEquals(R.drawable.view_trash_background_activated, drawableRes(PlayBackService.trashView.getBackground()));
        touch(cover, ACTION_UP, 30, 400);
        // Releasing there hides the trash and stops the service.
        assertEquals(View.GONE, PlayBackService.trashView.getVisibility());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tappingTheVideoTogglesMiniAndExpandedOnceThePlayerIsReady() {
        host.play("mine", videos("a"), 0);
        View cover = PlayBackService.playerView.findViewById(R.id.cover_video_view);
        touch(cover, ACTION_DOWN, 0, 0);
        touch(cover, ACTION_UP, 0, 0);
        // Before the page is ready, a tap only shows a wait toast and keeps the 160 px size.
        assertEquals(host.app.getString(R.string.please_wait_player), ShadowToast.getTextOfLatestToast());
        assertEquals(160, width());

        ready();
        // After ready, a tap expands to the full 320 px with controls, and the next tap collapses
        // to 240 px without them.
        touch(cover, ACTION_DOWN, 0, 0);
        touch(cover, ACTION_UP, 0, 0);
        assertEquals(View.VISIBLE, PlayBackService.playerControlView.getVisibility());
        assertEquals(320, width());
        touch(cover, ACTION_DOWN, 0, 0);
        touch(cover, ACTION_UP, 0, 0);
        assertEquals(View.GONE, PlayBackService.playerControlView.getVisibility());
        assertEquals(240, width());
    }

    @Test
    public void songIconDragsCollapsesRestoresAndClosesOverTheTrash() {
        PlayBackService service = host.play("mine", videos("a"), 0);
        View icon = PlayBackService.songIcon;
        touch(icon, ACTION_DOWN, 0, 0);
        touch(icon, ACTION_MOVE, 50, 60);
        touch(icon, ACTION_UP, 50, 60);
        // Dragging the icon moves the window with the same offset but keeps its 160 px width.
        assertEquals(60, PlayBackService.playerLayoutParams.x);
        assertEquals(160, PlayBackService.playerLayoutParams.y);
        assertEquals(160, width());

        touch(icon, ACTION_DOWN, 0, 0);
        // A tap on the icon collapses to the icon's own 68 px window and hides the video area
        // without stopping the service.
        touch(icon, ACTION_UP, 0, 0);
        // The width is read from the icon's window attributes through reflection.
        assertEquals(68, ((WindowManager.LayoutParams) ReflectionHelpers.getField(icon.getViewRootImpl(), "mWindowAttributes")).width);
        assertEquals(View.GONE, PlayBackService.playerWrapContent.getVisibility());
        assertFalse(shadowOf(service).isStoppedBySelf());

        touch(icon, ACTION_DOWN, 0, 0);
        touch(icon, ACTION_MOVE, 0, 400);
        // Releasing the icon over the trash stops the service.
        touch(icon, ACTION_UP, 0, 400);
        assertTrue(shadowOf(service).isStoppedBySelf());
        touch(icon, ACTION_DOWN, 0, 0);
        touch(icon, ACTION_UP, 0, 0);
        // A later tap still restores the video area, at 240 px.
        assertEquals(View.VISIBLE, PlayBackService.playerWrapContent.getVisibility());
        assertEquals(240, width());
    }

    @Test
    public void cropSwitchesBetweenTheSavedSizeAndFullWidth() {
        // The saved popup size of 200 x 100 becomes the mini size.
        host.prefs().edit().putInt("SETTING_POUP_WIDTH", 200).putInt("SETTING_POUP_HEIGHT", 100).apply();
        host.play("mine", videos("a"), 0);
        assertEquals(200, width());
        PlayBackService.miniCropButton.performClick();
        assertEquals(320, width());
        // Full width 320 gives 320 * 9 / 16 = 180, plus the same 40 + 4 - 2, giving 222.
        assertEquals(180 + 40 + 4 - 2, height());
        assertEquals(R.drawable.ic_entire_width_exit, drawableRes(PlayBackService.miniCropButton.getDrawable()));
        PlayBackService.miniCropButton.performClick();
        assertEquals(200, width());
        // Back at the saved size, the saved height of 100 is used as is: 100 + 40 + 4 - 2 = 142.
        assertEquals(100 + 40 + 4 - 2, height());
    }

    @Test
    public void toolbarChangeAndSaveEnergyActions() {
        host.play("mine", videos("a"), 0);
        View actionBar = PlayBackService.playerView.findViewById(R.id.view_player_action_bar);
        // startHideToolbar sends an Intent, and each delivery toggles the action bar.
        PlayBackService.startHideToolbar(host.app);
        host.deliverSent();
        assertEquals(View.GONE, actionBar.getVisibility());
        PlayBackService.startHideToolbar(host.app);
        host.deliverSent();
        assertEquals(View.VISIBLE, actionBar.getVisibility());

        host.prefs().edit().putInt("SETTING_POUP_WIDTH", 200).apply();
        // ACTION_CHANGE resizes the player to the newly saved width.
        host.send(PlayBackService.ACTION_CHANGE);
        assertEquals(200, width());

        // The save-energy control hides the info view, and the ACTION_SAVE_ENERGY Intent shows it
        // again.
        control(R.id.control_save_energy).performClick();
        assertEquals(View.GONE, PlayerHarness.info().getVisibility());
        host.send(PlayBackService.ACTION_SAVE_ENERGY);
        assertEquals(View.VISIBLE, PlayerHarness.info().getVisibility());
        host.send(PlayBackService.ACTION_ZOOM);
        // After a zoom, save energy leaves the controls hidden.
        host.send(PlayBackService.ACTION_SAVE_ENERGY);
        assertEquals(View.GONE, PlayBackService.playerControlView.getVisibility());
    }
}
