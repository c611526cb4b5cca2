/*
 * Runs the player end to end under Robolectric. It starts the API server built from catalogue.tsv
 * and publishes its root as a system property, then the harness builds a playlist from that server
 * and starts the playback service. Next it feeds in the page's ready, playing and title events by
 * hand. It prints the last script sent to the page, the queue rows, the header title, the
 * notification title, the window size and the foreground state. Finally it switches to the related
 * page and waits for that list to fill.
 */
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.floating.tube.player.R;
import com.valbetec.stream.music.PlayerHarness;
import com.valbetec.stream.music.model.video.VideoBean;
import com.valbetec.stream.music.service.PlayBackService;
import com.valbetec.stream.music.ui.player.PlayerInfoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;

import youtube.YouTubeApiStandIn;

/**
 * Starts the floating player on the playlist file named by -Dplaylist (one video a line: id, title,
 * published date and description, tab-separated), with the YouTube Data API stand-in on loopback,
 * and prints what the player shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    @Test
    public void start() throws Exception {
        YouTubeApiStandIn api = new YouTubeApiStandIn(Paths.get("stubs/youtube-api/catalogue.tsv"), 0);
        // Set before the harness and the service exist, so any code that reads youtube.api.root
        // while starting finds it.
        System.setProperty("youtube.api.root", api.root());
        PlayerHarness host = new PlayerHarness();
        ArrayList<VideoBean> playlist = PlayerHarness.playlist(api, System.getProperty("playlist", "stubs/playlist.tsv"));
        PlayBackService service = host.play("my_playlist", playlist, 0);
        PlayerHarness.page().onReady();
        // State 1 means playing in the page's numbering.
        PlayerHarness.page().onStateChange(1);
        PlayerHarness.page().onVideoTitle(playlist.get(0).getVideoTitle());
        PlayerHarness.idle();

        PlayerInfoView info = PlayerHarness.info();
        System.out.println("Page asked: " + PlayerHarness.lastScript());
        // The 1 matches the queue adapter's single header at row 0, which is read separately
        // below.
        System.out.println("Play queue: " + PlayerHarness.rows(info.getListViewOne(), 1) + ", playing row "
                + PlayerHarness.playingRow(info.getListViewOne()));
        System.out.println("Queue header: " + ((TextView) PlayerHarness.row(info.getListViewOne(), 0)
                .findViewById(R.id.header_title)).getText());
        System.out.println("Notification title: " + host.notificationTitle());
        System.out.println("Floating window: " + PlayBackService.playerLayoutParams.width + " x "
                + PlayBackService.playerLayoutParams.height + " px, foreground: "
                + shadowOf(service).isLastForegroundNotificationAttached());
        // Page 1 of the info pane is the related-videos list.
        info.setCurrentItem(1);
        PlayerHarness.await(() -> info.getListViewTwo().getAdapter().getItemCount() > 0);
        System.out.println("Related videos: " + PlayerHarness.rows(info.getListViewTwo(), 0));
        api.stop();
    }
}
