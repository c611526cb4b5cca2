package com.valbetec.stream.music.model;

import static com.valbetec.stream.music.PlayerHarness.await;
import static com.valbetec.stream.music.PlayerHarness.info;
import static com.valbetec.stream.music.PlayerHarness.lastScript;
import static com.valbetec.stream.music.PlayerHarness.playingRow;
import static com.valbetec.stream.music.PlayerHarness.ready;
import static com.valbetec.stream.music.PlayerHarness.row;
import static com.valbetec.stream.music.PlayerHarness.rows;
import static com.valbetec.stream.music.PlayerHarness.videos;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.floating.tube.player.R;
import com.valbetec.stream.music.PlayerHarness;
import com.valbetec.stream.music.model.video.VideoBean;
import com.valbetec.stream.music.service.PlayBackService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import youtube.YouTubeApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayQueueTest {
    private final PlayerHarness host = new PlayerHarness();
    /**
     * Null unless a test called startApi; stopApi skips it then.
     */
    private YouTubeApiStandIn api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    private RecyclerView queue() {
        return info().getListViewOne();
    }

    private RecyclerView related() {
        return info().getListViewTwo();
    }

    private void startApi() throws Exception {
        api = new YouTubeApiStandIn(Paths.get("stubs/youtube-api/catalogue.tsv"), 0);
        // AppUtils.buildRelatedVideosUrl reads its API root from this property.
        System.setProperty("youtube.api.root", api.root());
    }

    private void showRelated() {
        // Going to page 0 first makes each call select the related page anew, which starts a fetch
        // for the current video if it has none yet.
        info().setCurrentItem(0);
        info().setCurrentItem(1);
    }

    @Test
    public void startPlaybackKeepsTheSamePlaylistAndReplacesAnother() {
        host.play("mine", videos("a", "b"), 1);
        assertEquals(Arrays.asList("Title a", "Title b"), rows(queue(), 1));
        ready();
        // With the same name "mine", the queue is kept, and selection 0 plays its first video, a.
        host.play("mine", videos("c", "d"), 0);
        assertEquals(Arrays.asList("Title a", "Title b"), rows(queue(), 1));
        assertEquals("player.loadVideoById('a', 0.0)", lastScript());

        host.play("chart_list", videos("a", "b"), 1);
        ArrayList<VideoBean> refreshed = videos("a", "b");
        refreshed.get(1).setVideoId("new");
        // The same name with a changed id at the selection plays the new id.
        host.play("chart_list", refreshed, 1);
        assertEquals("player.loadVideoById('new', 0.0)", lastScript());

        // Under chart_list, a list of three other videos replaces the queue and plays selection 2,
        // which is e.
        host.play("chart_list", videos("c", "d", "e"), 2);
        assertEquals(Arrays.asList("Title c", "Title d", "Title e"), rows(queue(), 1));
        assertEquals("player.loadVideoById('e', 0.0)", lastScript());

        // Without a name, f and g are appended, and playing f again reuses its row instead of
        // adding it twice.
        host.play(null, videos("f"), 0);
        host.play(null, videos("g"), 0);
        host.play(null, videos("f"), 0);
        assertEquals(Arrays.asList("Title f", "Title g"), rows(queue(), 1));
        assertEquals("player.loadVideoById('f', 0.0)", lastScript());
    }

    @Test
    public void addQueueAppendsAVideoOnceAndToastsACopy() {
        host.play("mine", videos("a"), 0);
        VideoBean b = videos("b").get(0);
        host.deliver(new Intent(host.app, PlayBackService.class).setAction(PlayBackService.ACTION_ADD_QUEUE).putExtra("VIDEO_DATA", b));

        Parcel parcel = Parcel.obtain();
        b.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcel round trip gives a separate object with the same fields. Adding it is refused
        // with a toast, so duplicates are found by content.
        VideoBean copy = VideoBean.CREATOR.createFromParcel(parcel);
        host.deliver(new Intent(host.app, PlayBackService.class).setAction(PlayBackService.ACTION_ADD_QUEUE).putExtra("VIDEO_DATA", copy));
        assertEquals(host.app.getString(R.string.had_been_added_play_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Title a", "Title b"), rows(queue(), 1));
    }

    @Test
    public void tappingAQueueRowPlaysItAndUpdatesTheNotification() {
        host.play("mine", videos("a", "b"), 0);
        ready();
        // Row 2 is b, since row 0 is the header.
        row(queue(), 2).performClick();
        assertEquals("player.loadVideoById('b', 0.0)", lastScript());
        assertEquals("Title b", host.notificationTitle());
        assertEquals(2, playingRow(queue()));
    }

    @Test
    public void relatedTabFetchesOncePerVideoAndATapQueuesAndPlaysIt() throws Exception {
        startApi();
        host.play("mine", new ArrayList<>(Arrays.asList(new VideoBean("Hs7bD2kqN0c", "Piano Relaxing Music for Sleep", null, null, null))), 0);
        ready();
        showRelated();
        // The related fetch finishes off the main thread, so the test waits for rows.
        await(() -> related().getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("Jazz Piano Cafe Music", "Relaxing Guitar Music", "Rain Sounds for Sleep", "Classical Piano Music"), rows(related(), 0));

        // Tapping a related row appends it to the queue and plays it.
        row(related(), 0).performClick();
        assertEquals("player.loadVideoById('Qm4TzW8pLx1', 0.0)", lastScript());
        assertEquals(Arrays.asList("Piano Relaxing Music for Sleep", "Jazz Piano Cafe Music"), rows(queue(), 1));
        showRelated();
        // The related list is fetched again for the newly playing video.
        await(() -> rows(related(), 0).get(0).startsWith("Piano"));
        assertEquals(Arrays.asList("Piano Relaxing Music for Sleep", "Morning Jazz Cafe", "Classical Piano Music", "Relaxing Guitar Music"), rows(related(), 0));

        // A bad reply (the stand-in's image instead of JSON) is logged and leaves the list alone; the same
        // video is not fetched again.
        System.setProperty("youtube.api.root", api.thumbnailUrl("x") + "?");
        // The current video's related list was already fetched, so this makes no request.
        showRelated();
        row(related(), 1).performClick();
        // This is the first fetch for the video tapped above, so it hits the bad root and is
        // logged once.
        showRelated();
        await(() -> !ShadowLog.getLogsForTag("GsonCallback").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("GsonCallback").size());
        assertEquals("Piano Relaxing Music for Sleep", rows(related(), 0).get(0));
    }

    @Test
    public void headerShareSendsSaveEnergyAndAShareChooser() {
        host.play("mine", videos("a"), 0);
        row(queue(), 0).findViewById(R.id.header_share).performClick();
        host.assertShared("a");
    }

    @Test
    public void notificationCoverIsTheThumbnailFromItsUrl() throws Exception {
        startApi();
        host.play("mine", new ArrayList<>(Arrays.asList(new VideoBean("a", "A", null, api.thumbnailUrl("a"), null))), 0);
        await(() -> coverWidth() == 48);
        // await does not fail on timeout, so the width is asserted again.
        assertEquals(48, coverWidth());
    }

    private int coverWidth() {
        ImageView cover = host.notificationView().findViewById(R.id.player_notification_cover);
        return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth();
    }
}
