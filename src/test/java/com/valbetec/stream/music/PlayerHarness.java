/*
 * Stands in for Android and for the player's web page in Robolectric tests. play and send build
 * Intents the way the app would, and deliver feeds them to one PlayBackService kept in a
 * ServiceController. deliverSent drains every Intent the app has started since the last call.
 * Static helpers reach the service's static views, the page's JavaScript bridge, the notification
 * layout, list rows and the shadow window manager. Each new harness resets the service's static
 * state, so tests create it as a field before any playback.
 */
package com.valbetec.stream.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.floating.tube.player.R;
import com.valbetec.stream.music.model.video.VideoBean;
import com.valbetec.stream.music.service.PlayBackService;
import com.valbetec.stream.music.ui.player.PlayerInfoView;
import com.valbetec.stream.music.ui.player.PlayerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import youtube.YouTubeApiStandIn;

/** Plays the host's part: starts the service as Android would and the page's part of the player. */
public class PlayerHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first delivery; after that, every Intent goes to this same service instance.
     */
    public ServiceController<PlayBackService> controller;

    public PlayerHarness() {
        // A process runs one service at a time; each test starts a new one in the same process.
        PlayBackService.serviceIntent = null;
        PlayBackService.playerLayoutParams = null;
        PlayBackService.trashLayoutParams = null;
        PlayBackService.isFullScreen = false;
        PlayBackService.isSaveEnergy = false;
        FullScreenPlayerActivity.isRunning = false;
    }

    public static ArrayList<VideoBean> videos(String... ids) {
        ArrayList<VideoBean> videos = new ArrayList<>();
        for (String id : ids) {
            // Each id gives the title "Title <id>", the description "About <id>", no thumbnail and
            // a fixed ISO date, so tests can match rows by title.
            videos.add(new VideoBean(id, "Title " + id, "About " + id, null, "2019-03-04T10:15:30.000Z"));
        }
        return videos;
    }

    public static ArrayList<VideoBean> playlist(YouTubeApiStandIn api, String file) throws Exception {
        ArrayList<VideoBean> videos = new ArrayList<>();
        for (String[] row : YouTubeApiStandIn.read(java.nio.file.Paths.get(file))) {
            videos.add(new VideoBean(row[0], row[1], row[3], api.thumbnailUrl(row[0]), row[2]));
        }
        return videos;
    }

    /** startPlayback as the app calls it; the service is built from the Intent it sent. */
    public PlayBackService play(String name, ArrayList<VideoBean> videos, int selection) {
        PlayBackService.startPlayback(app, name, videos, selection);
        // startPlayback only starts the service; Robolectric records that Intent, and it is taken
        // from the queue and delivered here.
        return deliver(shadowOf(app).getNextStartedService());
    }

    /** Hands an Intent to the service, creating it first if it isn't running. */
    public PlayBackService deliver(Intent intent) {
        // The first Intent builds and creates the service; later ones reuse the controller, so
        // service state carries over.
        controller = controller == null ? Robolectric.buildService(PlayBackService.class, intent).create()
                : controller.withIntent(intent);
        controller.startCommand(0, 1);
        // Runs the work the service posted to the main looper before returning.
        idle();
        return controller.get();
    }

    public PlayBackService send(String action) {
        return deliver(new Intent(app, PlayBackService.class).setAction(action));
    }

    /** Delivers what the app sent to the service since the last call. */
    public void deliverSent() {
        // Loops until the queue is empty, so Intents sent while another is being delivered are
        // also delivered, in order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(intent);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass until the condition holds, or five seconds have passed. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms make five seconds. The real sleep gives background threads time,
        // while idleFor advances the looper clock and runs due callbacks. On timeout it returns
        // without failing, so callers assert afterwards.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static PlayerView.Bridge page() {
        // The bridge is the object the player WebView registered under BRIDGE_NAME; calling it
        // acts as the page would.
        return (PlayerView.Bridge) shadowOf(PlayBackService.getPlayerView()).getJavascriptInterface(PlayerView.BRIDGE_NAME);
    }

    public static String lastScript() {
        // The last script evaluated in the player WebView, such as player.playVideo().
        return shadowOf(PlayBackService.getPlayerView()).getLastEvaluatedJavascript();
    }

    /** The page says it is ready and plays. */
    public static void ready() {
        page().onReady();
        page().onStateChange(1);
        idle();
    }

    public View notificationView() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 101 is the foreground notification id. Its RemoteViews are inflated into a throwaway
        // FrameLayout so their views can be read and clicked.
        return shadowOf(manager).getNotification(101).contentView.apply(app, new FrameLayout(app));
    }

    public String notificationTitle() {
        return ((TextView) notificationView().findViewById(R.id.player_notification_title)).getText().toString();
    }

    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder is created and bound for the position, so no layout pass is needed; each
        // call returns a new view.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Queue lists start at 1 to skip their header row; the related list has none and starts at 0.
     */
    public static List<String> rows(RecyclerView list, int first) {
        List<String> titles = new ArrayList<>();
        for (int i = first; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i)).getText().toString());
        }
        return titles;
    }

    /** The highlighted row's position, or -1. */
    public static int playingRow(RecyclerView list) {
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            // Starts after the header row. A row counts as highlighted when its ColorDrawable
            // background has alpha above zero, so every row background here must be a
            // ColorDrawable.
            if (((ColorDrawable) row(list, i).getBackground()).getAlpha() > 0) {
                return i;
            }
        }
        return -1;
    }

    public static PlayerInfoView info() {
        // The info view is the third child of wrapPlayer.
        return (PlayerInfoView) PlayBackService.wrapPlayer.getChildAt(2);
    }

    public static View control(int id) {
        return PlayBackService.playerControlView.findViewById(id);
    }

    public static int drawableRes(Drawable drawable) {
        // Gives the resource id the drawable was loaded from, for comparing with R.drawable
        // constants.
        return shadowOf(drawable).getCreatedFromResId();
    }

    public List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    public SharedPreferences prefs() {
        // This is the same file name that PlayerStateManager uses.
        return app.getSharedPreferences("SETTING_PRES", Context.MODE_PRIVATE);
    }

    /** The full-screen activity, built from the Intent the service sent. */
    public ActivityController<FullScreenPlayerActivity> fullScreen() {
        // Consumes the next started activity and runs it through setup, that is create, start and
        // resume.
        return Robolectric.buildActivity(FullScreenPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The service was told to leave save-energy mode, then a chooser shares the video's link. */
    public void assertShared(String videoId) {
        // The save-energy Intent must be the next one sent to the service, and the chooser must be
        // the next activity; its EXTRA_INTENT holds the share text.
        assertEquals(PlayBackService.ACTION_SAVE_ENERGY, shadowOf(app).getNextStartedService().getAction());
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Youtube link: http://youtu.be/" + videoId + "\n"));
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; x and y are in the view's own
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
