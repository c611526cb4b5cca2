/*
 * Robolectric tests that start a queue through PlayerHarness, click the full-screen controls and
 * PlayBackService's static mini controls, and feed player events back through page() as the
 * embedded page would. Each check reads the last script captured by lastScript(), the notification
 * title, or view state such as drawables, tints and visibility. A page callback is followed by
 * idle() before any assertion that depends on it.
 */
package com.valbetec.stream.music.ui.player;

import static com.valbetec.stream.music.PlayerHarness.control;
import static com.valbetec.stream.music.PlayerHarness.drawableRes;
import static com.valbetec.stream.music.PlayerHarness.idle;
import static com.valbetec.stream.music.PlayerHarness.info;
import static com.valbetec.stream.music.PlayerHarness.lastScript;
import static com.valbetec.stream.music.PlayerHarness.page;
import static com.valbetec.stream.music.PlayerHarness.playingRow;
import static com.valbetec.stream.music.PlayerHarness.ready;
import static com.valbetec.stream.music.PlayerHarness.row;
import static com.valbetec.stream.music.PlayerHarness.rows;
import static com.valbetec.stream.music.PlayerHarness.videos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.floating.tube.player.R;
import com.valbetec.stream.music.PlayerHarness;
import com.valbetec.stream.music.service.PlayBackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlViewTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own harness.
     */
    private final PlayerHarness host = new PlayerHarness();

    /**
     * A video counts as playing when the last script loads its id from 0.0 seconds and the
     * notification shows "Title " plus the id, the title the test videos carry, as the queue row
     * "Title a" shows below.
     */
    private void assertPlays(String videoId) {
        assertEquals("player.loadVideoById('" + videoId + "', 0.0)", lastScript());
        assertEquals("Title " + videoId, host.notificationTitle());
    }

    /**
     * State 0 is the page's ended event; idle() then lets the service react before the caller
     * checks the next script.
     */
    private void endOfVideo() {
        page().onStateChange(0);
        idle();
    }

    /**
     * Both the drawable resource and the SRC_ATOP tint are compared, so the colour must match
     * exactly, for example colorPrimary while a repeat mode is on.
     */
    private void assertRepeat(int icon, int colour) {
        ImageView repeat = (ImageView) control(R.id.control_repeat);
        assertEquals(icon, drawableRes(repeat.getDrawable()));
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(host.app, colour), PorterDuff.Mode.SRC_ATOP), repeat.getColorFilter());
    }

    @Test
    public void readyPlayerPlaysTheSelectedVideoAndHighlightsItsRow() {
        // Index 1 selects "b", and playingRow reports 2 for it: the highlighted row sits one below
        // the queue index, because position 0 holds the header checked in
        // titleFromThePageFillsTheQueueHeader.
        host.play("mine", videos("a", "b", "c"), 1);
        // Loading is checked only after the page reports ready; the mini-controls test shows that
        // no script goes out before then.
        page().onReady();
        idle();
        assertPlays("b");
        assertEquals(2, playingRow(info().getListViewOne()));
    }

    @Test
    public void skipButtonsWrapAtBothEndsOfTheQueue() {
        host.play("mine", videos("a", "b"), 0);
        ready();
        // From "a" at index 0, previous wraps to the last entry "b", and the following steps
        // alternate; full-screen and mini buttons are mixed to show that both drive the same
        // queue.
        control(R.id.control_skip_previous).performClick();
        assertPlays("b");
        PlayBackService.miniControlSkipNext.performClick();
        assertPlays("a");
        control(R.id.control_skip_next).performClick();
        assertPlays("b");
        PlayBackService.miniControlSkipPrevious.performClick();
        assertPlays("a");
    }

    @Test
    public void endOfVideoFollowsTheRepeatMode() {
        host.play("mine", videos("a", "b"), 0);
        ready();
        // In the default mode the queue advances from "a" to "b", and the end of the last video
        // pauses instead of wrapping.
        endOfVideo();
        assertPlays("b");
        endOfVideo();
        assertEquals("player.pauseVideo()", lastScript());

        // One click sets repeat-one, so the ended video restarts with playVideo rather than being
        // reloaded.
        control(R.id.control_repeat).performClick();
        endOfVideo();
        assertEquals("player.playVideo()", lastScript());

        // A second click repeats the whole queue, so the end of "b" wraps back to "a".
        control(R.id.control_repeat).performClick();
        endOfVideo();
        assertPlays("a");
    }

    @Test
    public void shuffleSkipsToAnotherVideoAtRandom() {
        host.play("mine", videos("a", "b", "c"), 0);
        ready();
        control(R.id.control_shuffle).performClick();
        // The starting "a" is recorded first, so the loop yields 30 plays in all.
        StringBuilder played = new StringBuilder("a");
        for (int i = 0; i < 29; i++) {
            control(R.id.control_skip_next).performClick();
            played.append(host.notificationTitle().substring("Title ".length()));
        }
        // In-order play over 30 plays would read exactly "abc" ten times, which the first check
        // rules out; the second matches any character followed by itself, so it shows that shuffle
        // never picks the video already playing.
        assertFalse(played.toString().matches("(abc)*"));
        assertFalse(played.toString().matches(".*(.)\\1.*"));
    }

    @Test
    public void repeatCyclesShuffleTogglesAndBothAreSavedOnClose() {
        host.play("mine", videos("a"), 0);
        // Default mode: plain repeat icon in the neutral floral white tint.
        assertRepeat(R.drawable.ic_repeat_white_24dp, R.color.c_floral_white);
        control(R.id.control_repeat).performClick();
        // First click: repeat-one icon, tinted primary.
        assertRepeat(R.drawable.ic_repeat_one_white_24dp, R.color.colorPrimary);
        control(R.id.control_repeat).performClick();
        // Second click: repeat-all, with the plain icon tinted primary; the third click returns to
        // the default.
        assertRepeat(R.drawable.ic_repeat_white_24dp, R.color.colorPrimary);
        control(R.id.control_repeat).performClick();
        assertRepeat(R.drawable.ic_repeat_white_24dp, R.color.c_floral_white);
        // A fourth click lands on repeat-one again, which is the value expected in the preferences
        // after close.
        control(R.id.control_repeat).performClick();

        control(R.id.control_shuffle).performClick();
        assertEquals(ContextCompat.getColor(host.app, R.color.colorPrimary), ((TextView) control(R.id.control_shuffle)).getCurrentTextColor());
        // Closing is what writes both settings; the -1 defaults make a missing key fail the
        // checks.
        control(R.id.control_close).performClick();
        assertEquals(PlayBackService.REPEAT_ONE, host.prefs().getInt("SETTING_PLAYER_QUEUE", -1));
        assertEquals(PlayBackService.DEFAULT_MODE, host.prefs().getInt("SETTING_PLAYER_SHUFF", -1));
    }

    @Test
    public void miniControlsPlayPauseSeekAndFollowThePlayersTime() {
        host.play("mine", videos("a"), 0);
        PlayBackService.miniControlPlayButton.performClick();
        assertNull(lastScript());

        ready();
        // Once ready, the button shows pause, and each click alternates between pauseVideo and
        // playVideo while swapping the icon.
        assertEquals(R.drawable.ic_pause_circle_outline_72dp, drawableRes(PlayBackService.miniControlPlayButton.getDrawable()));
        PlayBackService.miniControlPlayButton.performClick();
        assertEquals("player.pauseVideo()", lastScript());
        assertEquals(R.drawable.ic_play_circle_outline_72dp, drawableRes(PlayBackService.miniControlPlayButton.getDrawable()));
        PlayBackService.miniControlPlayButton.performClick();
        assertEquals("player.playVideo()", lastScript());

        // Times arrive as fractional seconds and are truncated, not rounded: 61.9 shows as 1:01
        // and gives progress 61, and 125.4 shows as 2:05 and sets the seek bar max to 125.
        page().onDuration(125.4f);
        page().onCurrentTime(61.9f);
        idle();
        assertEquals("1:01", PlayBackService.miniControlCurrentTime.getText().toString());
        assertEquals("2:05", ((TextView) control(R.id.control_duration_time)).getText().toString());
        assertEquals(125, PlayBackService.miniControlSeekBar.getMax());
        assertEquals(61, PlayBackService.miniControlSeekBar.getProgress());

        // The seek goes out when the drag ends, so the test calls onStopTrackingTouch itself after
        // setting the progress; 90 is sent as 90.0 seconds.
        PlayBackService.miniControlSeekBar.setProgress(90);
        shadowOf(PlayBackService.miniControlSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(PlayBackService.miniControlSeekBar);
        assertEquals("player.seekTo(90.0, true)", lastScript());
    }

    @Test
    public void titleFromThePageFillsTheQueueHeader() {
        host.play("mine", videos("a"), 0);
        ready();
        // The page's title replaces the header title, while the date "Mar 4, 2019" and the "About
        // a" description belong to the queued video; the queue rows start after the header, at
        // position 1.
        page().onVideoTitle("Page title");
        idle();
        View header = row(info().getListViewOne(), 0);
        assertEquals("Page title", ((TextView) header.findViewById(R.id.header_title)).getText().toString());
        assertEquals("Mar 4, 2019", ((TextView) header.findViewById(R.id.header_published_date)).getText().toString());
        assertEquals("About a", ((TextView) header.findViewById(R.id.header_description)).getText().toString());
        assertEquals(Arrays.asList("Title a"), rows(info().getListViewOne(), 1));
    }

    @Test
    public void optionsShareAndSaveEnergy() {
        host.play("mine", videos("a"), 0);
        control(R.id.control_options).performClick();
        // Robolectric's shadow gives the popup opened last, and its share item is fired directly
        // through the click listener.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.share_play_video));
        host.assertShared("a");

        // Save energy hides the info panel and centres the player, and a second click shows the
        // panel again.
        control(R.id.control_save_energy).performClick();
        assertEquals(View.GONE, info().getVisibility());
        assertEquals(Gravity.CENTER, PlayBackService.wrapPlayer.getGravity());
        control(R.id.control_save_energy).performClick();
        assertEquals(View.VISIBLE, info().getVisibility());
    }

    @Test
    public void backReturnsToTheMiniWindowAndCloseStopsTheService() {
        PlayBackService service = host.play("mine", videos("a"), 0);
        // The zoom action is sent first so the full controls are showing; back then hides them and
        // restores the 240-wide mini window.
        host.send(PlayBackService.ACTION_ZOOM);
        control(R.id.control_back).performClick();
        assertEquals(View.GONE, PlayBackService.playerControlView.getVisibility());
        assertEquals(240, PlayBackService.playerLayoutParams.width);
        control(R.id.control_close).performClick();
        // The service must stop itself, which the shadow reports through isStoppedBySelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
