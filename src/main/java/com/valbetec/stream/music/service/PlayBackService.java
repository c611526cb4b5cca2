/*
 * Runs a floating video player as a started foreground service. A player window and a bottom trash
 * target are added as overlay windows through WindowManager, and their layout params are rewritten
 * in place to switch between a small floating window, a focusable expanded window, a
 * landscape-sized window and a collapsed icon. Intents reach onStartCommand: ACTION_PLAY fills the
 * play queue and loads a video, and the other actions change layout, hand off to or return from
 * FullScreenPlayerActivity, add to the queue or close. Queue position lives in currentIndex and
 * currentVideo; skip buttons, list taps and the end-of-video callback update both and then call
 * playVideoAt and updateNotification. Views, layout params and the isFullScreen and isSaveEnergy
 * flags are public static, readable outside the instance, and onDestroy sets most of them back to
 * null, while repeat and shuffle modes are read from shared preferences at start and written back
 * by savePrefsAndStop.
 */
package com.valbetec.stream.music.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.core.ssvapp.ApplicationImpl;
import com.core.ssvapp.data.AppDataManager;
import com.core.ssvapp.ui.main.MainActivity;
import com.floating.tube.player.R;
import com.google.gson.GsonBuilder;
import com.valbetec.stream.music.FullScreenPlayerActivity;
import com.valbetec.stream.music.handleevent.PlayerListener;
import com.valbetec.stream.music.model.PlayQueue;
import com.valbetec.stream.music.model.SearchVideo;
import com.valbetec.stream.music.model.video.VideoBean;
import com.valbetec.stream.music.ui.adapter.PlayQueueAdapter;
import com.valbetec.stream.music.ui.adapter.VideoListAdapter;
import com.valbetec.stream.music.ui.player.PlayerControlView;
import com.valbetec.stream.music.ui.player.PlayerInfoView;
import com.valbetec.stream.music.ui.player.PlayerView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.request.RequestCall;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.inject.Inject;

import callback.GsonCallback;
import helper.DateHelper;
import helper.DisplayHelper;
import manager.PlayerStateManager;
import util.AppUtils;

/**
 * Define ẩn hiện các view hoạt diễn của Player
 * Điều khiển player
 * Tạo notification
 */
public class PlayBackService extends Service
        implements HardwareReceiver.HardwareListener {
    /**
     * applicationContext and baseContext are set in initServices and set to null in onDestroy, so
     * code that reads them after the service is destroyed gets null.
     */
    public static Context applicationContext; //khoi tạo các context
    public static Context baseContext;
    /**
     * playerView is the root of the floating window and trashView the drop target shown along the
     * bottom while dragging. Both are added to windowManager in onCreate, removed when
     * FullScreenListener hands playback to FullScreenPlayerActivity, added again on the return
     * paths, and removed for good in onDestroy.
     */
    public static View playerView;
    public static View trashView;
    public static View shadowBackground;
    /**
     * Bound to playerControlView through setPlayer in initPlayerViews; getPlayerView exposes it to
     * static callers such as the mini play button.
     */
    public static PlayerView playerWebView; //webview youtube
    public static PlayerControlView playerControlView; //view điều khiển player
    public static RelativeLayout playerWrapContent;
    public static LinearLayout wrapPlayer;
    public static HardwareReceiver hardwareReceiver;
    public static ImageView songIcon;
    public static ImageView miniControlPlayButton;
    public static ImageView miniControlSkipPrevious;
    public static ImageView miniControlSkipNext;
    public static SeekBar miniControlSeekBar;
    public static TextView miniControlCurrentTime;
    public static TextView miniControlDurationTime;
    public static ImageView miniCropButton;
    /**
     * screenHeight has the status bar height subtracted in initServices, while screenWidth is the
     * raw width. Layout code that needs the whole height, such as the landscape size in the cover
     * drag listener, adds statusBarHeight back.
     */
    public static int screenWidth, screenHeight; //chiều dài, rộng của màn hình
    /**
     * fullScreenIntent is rebuilt on each entry to full screen. serviceIntent is created once and
     * reused by startPlayback and startHideToolbar, so extras from the last startPlayback are
     * still on it when a hide-toolbar intent is sent.
     */
    public static Intent fullScreenIntent;
    public static Intent serviceIntent;
    /*---------------------------------------
    -------initialize activity->service------
    ----------------------------------------*/
    public static final String ACTION_CHANGE = "com.valbetec.stream.music.service.action.CHANGE";
    /**
     * onStartCommand compares each action string with equals. ACTION_ZOOM and ACTION_CLOSE are
     * also wrapped in the notification's pending intents, and the share handlers send
     * ACTION_SAVE_ENERGY before they open the chooser.
     */
    public static final String ACTION_CLOSE = "com.valbetec.stream.music.service.action.CLOSE";
    public static final String ACTION_SAVE_ENERGY = "com.valbetec.stream.music.service.action.SAVEENERGY";
    public static final String ACTION_HIDE_TOOLBAR = "com.valbetec.stream.music.service.action.HIDE_TOOLBAR";
    public static final String ACTION_NEXT = "com.valbetec.stream.music.service.action.NEXT";
    public static final String ACTION_PAUSE = "com.valbetec.stream.music.service.action.PAUSE";
    public static final String ACTION_PLAY = "com.valbetec.stream.music.service.action.PLAY";
    public static final String ACTION_PREV = "com.valbetec.stream.music.service.action.PREV";
    public static final String ACTION_REPLAY = "com.valbetec.stream.music.service.action.REPLAY";
    public static final String ACTION_COLLAPSE = "com.valbetec.stream.music.service.action.COLLAPSE";
    public static final String ACTION_SHUFFLE = "com.valbetec.stream.music.service.action.SHUFF";
    public static final String ACTION_STOP = "com.valbetec.stream.music.service.action.STOP";
    public static final String ACTION_ZOOM = "com.valbetec.stream.music.service.action.ZOOM";
    public static final String ACTION_ADD_QUEUE = "com.valbetec.stream.music.service.action.ADDQUEUE";
    public static final String ACTION_FULL_BACK_PRESS = "com.valbetec.stream.music.service.action.FULL_BACKPRESS";
    public static final String ACTION_FULL_SCREEN_HOME_PRESS = "com.valbetec.stream.music.service.action.FULL_SCREENHOMEPRESS";
    public static final String ACTION_FULL_SCREEN_OFF = "com.valbetec.stream.music.service.action.FULL_SCREENOFF";
    public static final String ACTION_FULL_SCREEN_ON = "com.valbetec.stream.music.service.action.FULL_SCREENON";
    public static final String ACTION_FULL_SCREEN_RECENT_PRESS = "com.valbetec.stream.music.service.action.FULL_SCREENRECENTPRESS";
    public static final String ACTION_FULL_SCREEN_UNLOCK = "com.valbetec.stream.music.service.action.FULL_SCREENUNLOCK";
    private static final String TAG = PlayBackService.class.getSimpleName();
    /**
     * One shared playerLayoutParams object is edited in place by setMiniWindowParams,
     * setFocusableWindowParams, setFullScreenParams and setLandscapeParams, and each returns it
     * for updateViewLayout. trashLayoutParams is shaped by getTrashLayoutParams.
     * FullScreenListener replaces both with the attached views' own params just before removing
     * the windows.
     */
    public static WindowManager windowManager; //service window
    public static WindowManager.LayoutParams playerLayoutParams;
    public static WindowManager.LayoutParams trashLayoutParams;
    public static WindowManager.LayoutParams spareLayoutParams;
    /**
     * Serves as the action of broadcastIntent and also as the key of the int extra that
     * sendBroadcastExtra puts on it.
     */
    public static final String EXTRA_BROADCAST = "BROAD_CAST";
    // repeat modes
    public static final int REPEAT_NONE = 0; // 0
    /**
     * Repeat values are persisted under SETTING_PLAYER_QUEUE, and toggleRepeatMode cycles them 0,
     * 1, 2 and back to 0.
     */
    public static final int REPEAT_ONE = 1; //1
    public static final int REPEAT_ALL = 2;
    /**
     * DEFAULT_MODE (1) doubles as the 'on' value of shuffleMode, and REPEAT_NONE (0) as its 'off'
     * value. incrementIndex, setupQueueViews and the shuffle button compare shuffleMode against
     * these two values.
     */
    public static final int DEFAULT_MODE = 1;
    /**
     * FullScreenListener and setLandscapeParams set isFullScreen, and the paths back to the
     * floating window clear it. onScreenOff, onScreenOn, onUserPresent, onHomePressed and
     * onRecentAppsPressed do nothing while it is true. Only toggleSaveEnergy flips isSaveEnergy.
     */
    public static boolean isFullScreen = false;
    public static boolean isSaveEnergy = false;
    /**
     * Injected at the start of onCreate, before initPlayerViews reads isToolbarEnabled from it;
     * injecting any later would leave this field null at that point.
     */
    @Inject
    AppDataManager appDataManager;
    /**
     * flag dùng để biết có khôi phục lại playQueue
     */
    private boolean isQueueCleared = false;
    /**
     * flag floating mini window mode
     */
    private boolean isMiniMode = true;
    /**
     * isMiniMode, declared above, is true while the small floating layout is applied:
     * setMiniWindowParams sets it, and setFocusableWindowParams and setLandscapeParams clear it.
     * isContentVisible becomes false when toggleContentVisibility collapses the window to the song
     * icon, and that changes the trash-drop test in createTrashDragListener.
     */
    private boolean isContentVisible = true;
    /**
     * A one-element final array lets the anonymous Runnable in createTrashDragListener read a
     * value that the touch handler rewrites. ACTION_UP clears it, so a show-trash post that is
     * still pending does not make the trash visible after release.
     */
    final boolean[] trashVisibleFlag = {true};
    /**
     * Chooses between the two floating sizes in restoreFloatingLayout and is flipped by
     * miniCropButton.
     */
    private boolean isFullWidth = true;
    /**
     * Height Notification bar
     * Height Menu navigation bar
     * kích thước content player
     * vị trí đầu khi touch màn hình
     */
    private int statusBarHeight, navigationBarHeight, contentMargin,
            startWindowX, startWindowY;
    /**
     * actionBarHeight and contentMargin come from dimen resources in initPlayerViews and are added
     * to the stored popup height when the floating window is sized. statusBarHeight and
     * navigationBarHeight come from initServices.
     */
    private int actionBarHeight;
    /**
     * Khởi tạo notification
     */
    private NotificationManager notificationManager;
    /**
     * The last built notification. updateNotification replaces it, and updateNotificationTitle and
     * the thumbnail callbacks repost it under id 101.
     */
    private Notification notification;
    /**
     * Custom notification layout whose title and cover are changed in place; each rebuild reuses
     * it.
     */
    private RemoteViews notificationViews;
    /**
     * Both are created in startForegroundNotification, and zoomPendingIntent also serves as the
     * content intent of each built notification.
     */
    private PendingIntent zoomPendingIntent, closePendingIntent;
    /**
     * Play queue
     * Index video cần phát trong playlist
     */
    private PlayQueue<Object> playQueue;
    /**
     * Name of the list that filled the queue. ACTION_PLAY compares the incoming VIDEO_PLAYLIST
     * with it to decide whether to keep or replace the queue.
     */
    private String playlistName;
    /**
     * Position of currentVideo inside playQueue. Handlers set both together before they call
     * playVideoAt, which reads the index but does not store it.
     */
    private int currentIndex;
    /**
     * Video hiện tại đang phát
     * Video đã load danh sách liên quan ở tab 2
     */
    private VideoBean currentVideo, lastLoadedVideo;
    /**
     * Related videos, shown in tab 2
     */
    private ArrayList<Object> searchResults;
    /**
     * Kiểu phát lặp lại 0- REPEAT_NONE, 1- REPEAT_ONE, 2- REPEAT_ALL
     * Shuffle mode
     */
    private int repeatMode, shuffleMode;
    /**
     * Created at the end of onCreate and reused by sendBroadcastExtra.
     */
    private Intent broadcastIntent;
    private Resources resources; //lấy resource trong project
    /**
     * Queue play adapter
     * Related videos adapter
     */
    private PlayQueueAdapter queueAdapter;
    /**
     * queueAdapter fills the first list of playerInfoView and searchResultsAdapter the second. The
     * second shows searchResults, the related videos that fetchRelatedVideos clears and refills.
     */
    private VideoListAdapter searchResultsAdapter;
    /**
     * action bar của player
     */
    private FrameLayout actionBarLayout;
    private LayoutInflater layoutInflater;
    /**
     * Tửa độ x,y mà view start drag
     */
    private float touchDownRawX, touchDownRawY;

    /**
     * Holds a CloseClickListener, which getCloseListener hands out.
     */
    private View.OnClickListener closeListener;
    /**
     * Configured in initServices to be lenient and to serialize nulls; fetchRelatedVideos builds a
     * fresh Gson from it for each request.
     */
    private GsonBuilder gsonBuilder;
    private PlayerInfoView playerInfoView;
    private View coverVideoView;
    private SharedPreferences settingsPreferences;

    /**
     * Pre-increment returns the new value, so getAt(incrementIndex(...)) reads the item the field
     * now points at. With shuffle on, the new value is another item of the queue, picked at random.
     */
    static int incrementIndex(PlayBackService playBackService) {
        // With shuffle on, the step is 1 plus a random value from 0 to size − 2, taken modulo
        // size, so the new index can be any position except the current one. Example: size 5,
        // currentIndex 2, nextInt(4) gives 0 to 3, so the result is 3, 4, 0 or 1. nextInt needs a
        // bound above zero, so size must be at least 2. Callers test currentIndex < size − 1
        // first, which with a non-negative index implies a size of at least 2.
        if (playBackService.shuffleMode == DEFAULT_MODE) {
            int size = playBackService.playQueue.size();
            return playBackService.currentIndex = (playBackService.currentIndex + 1 + new Random().nextInt(size - 1)) % size;
        }
        // Without shuffle this is a plain step of one. Callers call it only when currentIndex <
        // size − 1, so the result stays inside the queue.
        return ++playBackService.currentIndex;
    }

    static int decrementIndex(PlayBackService playBackService) {
        // Callers call this only when currentIndex > 0, so the result is at least 0.
        return --playBackService.currentIndex;
    }

    @Override
    public void onCreate() {
        // Order matters below. initServices prepares settingsPreferences, windowManager,
        // layoutInflater and resources, which initPlayerViews and the params code use. The views
        // must exist before they are added as windows and given listeners.
        super.onCreate();

        // Dependency injection
        ((ApplicationImpl) getApplication()).getAppComponent().inject(this);

        initServices();
        initPlayerViews();

        // Static params start out null, and onDestroy sets them back to null, so a new instance
        // builds fresh ones here; non-null values are kept.
        if (playerLayoutParams == null) {
            playerLayoutParams = createPlayerLayoutParams();
        }

        if (trashLayoutParams == null) {
            // The trash params come from the same factory, and getTrashLayoutParams overwrites
            // their size, gravity and position before the first addView.
            trashLayoutParams = createPlayerLayoutParams();
        }

        if (isMiniMode) {
            // Starting size in mini mode. Width is the stored SETTING_POUP_WIDTH or half the
            // screen width. Height is the stored SETTING_POUP_HEIGHT or width × 9/32, plus
            // actionBarHeight and contentMargin, minus 2. Example on a 1080 px wide screen with
            // nothing stored: 540 wide and 303 high (9720 / 32, truncated) before the extras. The
            // position stays at the 10, 100 set by createPlayerLayoutParams.
            playerLayoutParams = setMiniWindowParams(
                    10, 100,
                    settingsPreferences.getInt("SETTING_POUP_WIDTH", AppUtils.getScreenWidth(this) / 2),
                    settingsPreferences.getInt("SETTING_POUP_HEIGHT", AppUtils.getScreenWidth(this) * 9 / 32) + actionBarHeight + contentMargin - 2);
        }
        // Adding the overlay can throw when the window type is refused. The catch rebuilds both
        // params with the fallback type and adds the views with them.
        try {
            // getTrashLayoutParams turns the shared trash params into a full-width bar at the
            // bottom before this first add.
            windowManager.addView(trashView, getTrashLayoutParams());
            windowManager.addView(playerView, playerLayoutParams);
        } catch (RuntimeException e) {
            // On API 26 and later both factories produce the same params, so the retry differs
            // from the first attempt only on older releases, where TYPE_SYSTEM_ERROR replaces
            // TYPE_PHONE. Both params are rebuilt, so the mini size has to be applied again.
            playerLayoutParams = createFallbackLayoutParams();
            trashLayoutParams = createFallbackLayoutParams();
            if (isMiniMode) {
                playerLayoutParams = setMiniWindowParams(
                        10, 100,
                        settingsPreferences.getInt("SETTING_POUP_WIDTH", AppUtils.getScreenWidth(this) / 2),
                        settingsPreferences.getInt("SETTING_POUP_HEIGHT", AppUtils.getScreenWidth(this) * 9 / 32) + actionBarHeight + contentMargin - 2);
            }
            // The retry is not wrapped, so a second failure propagates out of onCreate.
            windowManager.addView(trashView, getTrashLayoutParams());
            windowManager.addView(playerView, playerLayoutParams);
        }
        // Listeners are bound after the views are attached. setupQueueViews then creates playQueue
        // and the adapters, and the platform runs onCreate before the first onStartCommand reads
        // them.
        bindListeners();
        // Setup Play queue, Related Video Play
        setupQueueViews();

        //Create notification
        startForegroundNotification();

        // This must exist before sendBroadcastExtra is called.
        broadcastIntent = new Intent(EXTRA_BROADCAST);
    }

    // Initialize Services
    private void initServices() {
        // Private preference file that holds the popup size, the repeat and shuffle modes, and the
        // SETTING_SHOW_NOTI flag used by the screen-on notice.
        settingsPreferences = getSharedPreferences("SETTING_PRES", MODE_PRIVATE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        applicationContext = getApplicationContext();
        baseContext = getBaseContext();
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        resources = getResources();

        //trả về chiều cao notification bar
        int statusBarHeightResourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such dimen exists. statusBarHeight then stays 0, and the
        // layout math has no status bar offset.
        if (statusBarHeightResourceId > 0) {
            statusBarHeight = resources.getDimensionPixelOffset(statusBarHeightResourceId);
        } else {
            statusBarHeight = 0;
        }

        navigationBarHeight = AppUtils.getNavigationBarHeight(baseContext);
        screenWidth = AppUtils.getScreenWidth(baseContext);
        // Example: if getScreenHeight returns 1920 and statusBarHeight is 63, screenHeight is
        // 1857.
        screenHeight = AppUtils.getScreenHeight(baseContext) - statusBarHeight;

        closeListener = new PlayBackService.CloseClickListener();
        gsonBuilder = new GsonBuilder();
        gsonBuilder.setLenient().serializeNulls();
        // Created here and registered in bindListeners. FullScreenListener unregisters it and sets
        // the field to null. The full-screen branches of onStartCommand and the return paths in
        // LaunchAppListener and CloseWindowListener create and register a new one whenever the
        // field is null.
        hardwareReceiver = new HardwareReceiver(applicationContext);
        // Both default to 0, which means repeat off and shuffle off, since shuffle counts as on
        // only when it equals DEFAULT_MODE.
        repeatMode = settingsPreferences.getInt("SETTING_PLAYER_QUEUE", REPEAT_NONE);
        shuffleMode = settingsPreferences.getInt("SETTING_PLAYER_SHUFF", REPEAT_NONE);
    }

    // Initialize views of player
    private void initPlayerViews() {
        // Inflated with no parent because these views become window roots through
        // windowManager.addView rather than children of a layout.
        playerView = layoutInflater.inflate(R.layout.view_player, null, false);
        trashView = layoutInflater.inflate(R.layout.view_trash_bottom, null, false);

        playerWebView = playerView.findViewById(R.id.view_player_web_view);

        actionBarLayout = playerView.findViewById(R.id.view_player_action_bar);

        miniControlPlayButton = playerView.findViewById(R.id.mini_control_play_button);
        miniControlSkipPrevious = playerView.findViewById(R.id.mini_control_skip_previous);
        miniControlSkipNext = playerView.findViewById(R.id.mini_control_skip_next);

        miniControlCurrentTime = playerView.findViewById(R.id.mini_control_play_current_time);
        miniControlDurationTime = playerView.findViewById(R.id.mini_control_play_duration_time);
        miniControlSeekBar = playerView.findViewById(R.id.mini_control_seek_bar);

        miniCropButton = playerView.findViewById(R.id.mini_crop);

        coverVideoView = playerView.findViewById(R.id.cover_video_view);
        playerControlView = playerView.findViewById(R.id.player_control_view);
        playerWrapContent = playerView.findViewById(R.id.player_wrap_content);
        playerInfoView = playerView.findViewById(R.id.view_player_bottom_info);
        wrapPlayer = playerView.findViewById(R.id.wrap_player);
        // Links the control view to the web player. bindListeners later reuses this control view's
        // seek bar listener and player-ready state for the mini controls.
        playerControlView.setPlayer(playerWebView);

        shadowBackground = playerView.findViewById(R.id.player_shadow_background);

        // Only the layout is set here. startForegroundNotification attaches the click targets, and
        // updateNotification fills the title and cover.
        notificationViews = new RemoteViews(getPackageName(), R.layout.view_player_notificon);
        actionBarHeight = resources.getDimensionPixelOffset(R.dimen.plugin_actionbar_height);
        contentMargin = resources.getDimensionPixelSize(R.dimen.plugin_content_margin);
        songIcon = playerView.findViewById(R.id.song_icon);
        
        // Initial toolbar state. ACTION_HIDE_TOOLBAR flips it later, and restoreFloatingLayout and
        // toggleContentVisibility show it again only while isToolbarEnabled is true.
        if (appDataManager.isToolbarEnabled()) {
            actionBarLayout.setVisibility(View.VISIBLE);
        } else {
            actionBarLayout.setVisibility(View.GONE);
        }
    }
    // Update play/pause state
    private void setPlayingState(boolean isPlaying){
        // Keeps the control view's played flag and the mini play icon in step: a pause icon while
        // playing, a play icon otherwise.
        playerControlView.setPlayed(isPlaying);
        miniControlPlayButton.setImageResource(isPlaying ? R.drawable.ic_pause_circle_outline_72dp : R.drawable.ic_play_circle_outline_72dp);
    }
    // Set listeners
    private void bindListeners() {
        // The cover view moves the whole window and treats a short press as a tap that switches
        // between the floating and expanded layouts. The song icon also moves the window, but it
        // detects taps by distance and turns them into clicks that collapse or expand the content.
        coverVideoView.setOnTouchListener(createWindowDragListener());

        songIcon.setOnTouchListener(createTrashDragListener());
        // Fired by performClick from the song icon's touch listener when it detects a tap.
        songIcon.setOnClickListener(view -> toggleContentVisibility());

        hardwareReceiver.setListener(this);
        // The service is the receiver's listener, so hardware events arrive at the overriding
        // callbacks near the end of this class.
        hardwareReceiver.register();

        playerControlView.setBackLargePlayerListener(new PlayBackService.BackLargePlayerListener());
        playerControlView.setCloseWindowListener(new PlayBackService.CloseWindowListener());
        playerControlView.setFullScreenListener(new PlayBackService.FullScreenListener());
        playerControlView.setLaunchAppListener(new PlayBackService.LaunchAppListener());
        playerControlView.setPlayerOptionListener(new PlayBackService.PlayerOptionListener());
        playerControlView.setSkipPreviousListener(new PlayBackService.SkipPreviousListener());
        playerControlView.setSkipNextListener(new PlayBackService.SkipNextListener());
        playerControlView.setPlayQueueListener(new PlayQueueClickListener());
        // Flips shuffleMode between 0 (off) and DEFAULT_MODE (on) and recolours the button; the
        // change is stored only when savePrefsAndStop runs.
        playerControlView.setPlayShuffListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shuffleMode == REPEAT_NONE) {
                    shuffleMode = DEFAULT_MODE;
                    playerControlView.setShuffleColor(R.color.colorPrimary);

                } else {
                    playerControlView.setShuffleColor(R.color.c_antique_white);
                    shuffleMode = REPEAT_NONE;
                }
            }
        });
        /*
        Tiết kiệm pin
         */
        playerControlView.setSaveEnergyListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSaveEnergy();
            }
        });

        // Does nothing until the player reports ready. The flipped state is applied through
        // setPlayingState first, and isPlaying is then read again to choose play or pause on the
        // web player.
        miniControlPlayButton.setOnClickListener(v -> {
            if (playerControlView.isPlayerReady()) {
                setPlayingState(!playerControlView.isPlaying());
                // Nếu đang play thì tiến hành mở video lên
                if (playerControlView.isPlaying()) {
                    getPlayerView().play();
                }
                // Còn đang pause thì tiến hành paudse video
                else {
                    getPlayerView().pause();
                }
            }
        });
        // The mini seek bar reuses the listener supplied by playerControlView.
        miniControlSeekBar.setOnSeekBarChangeListener(playerControlView.getSeekBarListener());

        // Each press flips isFullWidth, swaps the icon and reapplies the floating size;
        // restoreFloatingLayout computes the two sizes.
        miniCropButton.setOnClickListener(view -> {
            isFullWidth = !isFullWidth;
            miniCropButton.setImageResource(isFullWidth ? R.drawable.ic_entire_width : R.drawable.ic_entire_width_exit);
            restoreFloatingLayout(isFullWidth);
        });
    }

    //Setup queue list of main view
    private void setupQueueViews() {
        // Off-colour default, which the switch below replaces with colorPrimary for REPEAT_ONE and
        // REPEAT_ALL.
        int repeatColor = R.color.c_floral_white;

        // Each service instance starts with an empty queue and an empty related list. Items arrive
        // later through ACTION_PLAY, ACTION_ADD_QUEUE and taps on related videos.
        playQueue = new PlayQueue<>();
        searchResults = new ArrayList<>();

        queueAdapter = new PlayQueueAdapter(applicationContext);
        searchResultsAdapter = new VideoListAdapter(applicationContext);
        searchResultsAdapter.setViewType(3);

        queueAdapter.setData(playQueue.toArrayList());
        queueAdapter.setEditMode(false);

        searchResultsAdapter.setData(searchResults);

        playerInfoView.getListViewOne().setLayoutManager(new LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false));
        playerInfoView.getListViewOne().setAdapter(queueAdapter);

        playerInfoView.getListViewTwo().setLayoutManager(new LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false));
        playerInfoView.getListViewTwo().setAdapter(searchResultsAdapter);

        // Related videos load lazily, only when page 1 is selected and the current video's id
        // differs from lastLoadedVideo's. Example: opening page 1 twice for the same video sends
        // one request; after a skip to another video, the next visit sends a new one.
        playerInfoView.setOnPageChangedListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    // currentVideo must already be set, which is the case once ACTION_PLAY has
                    // run.
                    if (lastLoadedVideo == null) {
                        fetchRelatedVideos(currentVideo.getVideoId());
                        lastLoadedVideo = currentVideo;
                    } else if (!lastLoadedVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        fetchRelatedVideos(currentVideo.getVideoId());
                        lastLoadedVideo = currentVideo;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A tap on a queue row makes that row current and plays it from the start, using the item
        // list and index that the adapter passes in.
        queueAdapter.setOnItemClickListener(new PlayQueueAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArrayList<Object> items, int index) {
                currentVideo = (VideoBean) items.get(index);
                currentIndex = index;
                playVideoAt(currentIndex, currentVideo.getVideoId(), 0);
                updateNotification();
            }
        });

        queueAdapter.setOnShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before it opens the share chooser, this sends ACTION_SAVE_ENERGY to the service.
                // In onStartCommand that turns save-energy off or, when the window is expanded,
                // restores the floating layout.
                if (currentVideo.getVideoTitle() != null) {
                    // Share current video
                    Intent playIntent = new Intent(applicationContext, PlayBackService.class);
                    playIntent.setAction(PlayBackService.ACTION_SAVE_ENERGY);
                    startService(playIntent);

                    // The chooser is started from a service context, so FLAG_ACTIVITY_NEW_TASK is
                    // added; starting an activity from outside an activity requires it.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentVideo.getVideoTitle() + " - Stream Tube App");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Youtube link: http://youtu.be/" + currentVideo.getVideoId() + "\nLink this app: " +
                            Uri.parse("https://play.google.com/store/apps/details?id=" + applicationContext.getPackageName())
                            + "\n" + currentVideo.getVideoDescript());
                    startActivity(Intent.createChooser(sendIntent,
                            getString(R.string.share_app_suggest))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
        // A tapped related video is appended to the queue if it is not already there, and then it
        // plays from its queue position, so the skip buttons continue from it. The notification is
        // refreshed before the queue changes.
        searchResultsAdapter.setOnItemClickListener(new VideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArrayList<Object> items, int index) {
                currentVideo = (VideoBean) items.get(index);
                updateNotification();

                if (!playQueue.contains(currentVideo)) {
                    playQueue.add(currentVideo);
                    queueAdapter.notifyDataSetChanged();
                }

                // getIndexOf finds the video in the queue whether it was just appended or was
                // already present.
                currentIndex = playQueue.getIndexOf(currentVideo);
                playVideoAt(currentIndex, currentVideo.getVideoId(), 0);
            }
        });

        // The icon and colour mirror the stored repeatMode; an unknown stored value gets the same
        // look as REPEAT_NONE.
        int repeatIcon;
        switch (repeatMode) {
            case REPEAT_NONE:
                repeatIcon = R.drawable.ic_repeat_white_24dp;
                break;
            case REPEAT_ONE:
                repeatIcon = R.drawable.ic_repeat_one_white_24dp;
                repeatColor = R.color.colorPrimary;
                break;
            case REPEAT_ALL:
                repeatColor = R.color.colorPrimary;
                repeatIcon = R.drawable.ic_repeat_white_24dp;
                break;
            default:
                repeatIcon = R.drawable.ic_repeat_white_24dp;
        }
        playerControlView.setRepeatIcon(repeatIcon);
        playerControlView.setRepeatColor(repeatColor);
        // Only the 'on' colour is set here, so with shuffle off the button keeps the colour from
        // its layout.
        if (shuffleMode == DEFAULT_MODE) {
            playerControlView.setShuffleColor(R.color.colorPrimary);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY returned below, the system does not recreate the service after
        // killing it unless start intents are pending. The null check still guards the intent.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            // A null or empty action falls through with no effect.
            if (action != null && action.length() > 0) {
                if (action.equals(ACTION_PLAY)) {
                    // VIDEO_POS, VIDEO_PLAYLIST and VIDEO_LIST are the extras written by
                    // startPlayback. getExtras must be non-null here, and both branches below need
                    // VIDEO_LIST to be present.
                    currentIndex = intent.getIntExtra("VIDEO_POS", 0);
                    String playlist = intent.getExtras().getString("VIDEO_PLAYLIST");
                    ArrayList videoList = intent.getParcelableArrayListExtra("VIDEO_LIST");
                    // With a playlist name, the queue is replaced unless both the name and the
                    // size match the current queue. Example: the queue holds 10 items from list A.
                    // A new start for A with 10 items keeps the queue, while A with 12 items, or B
                    // with 10, replaces it.
                    if (playlist != null) {
                        if (playlistName != null && videoList.size() == playQueue.size()) {
                            // When the same list arrives again, the queue is kept. For chart_list,
                            // only the selected item's video id is copied over from the incoming
                            // list.
                            if (playlistName.equals(playlist) && videoList.size() == playQueue.size()) {
                                // Chart list may refresh video ids
                                if (playlistName.equals("chart_list")) {
                                    ((VideoBean) playQueue.getAt(currentIndex))
                                            .setVideoId(((VideoBean) videoList.get(currentIndex)).getVideoId());
                                }
                            } else {
                                // Replacing the queue stores the name, empties the queue, refills
                                // it in the incoming order and tells the adapter to redraw.
                                playlistName = playlist;
                                playQueue.clear();
                                playQueue.addAll(videoList);
                                queueAdapter.notifyDataSetChanged();
                            }
                        } else {
                            playlistName = playlist;
                            playQueue.clear();
                            playQueue.addAll(videoList);
                            queueAdapter.notifyDataSetChanged();
                        }
                        // The current item is taken at VIDEO_POS and then looked up again through
                        // getIndexOf, so currentIndex matches the queue's own index for that item.
                        currentVideo = (VideoBean) playQueue.getAt(currentIndex);
                        if (!playQueue.contains(currentVideo)) {
                            playQueue.add(currentVideo);
                        }
                        currentIndex = playQueue.getIndexOf(currentVideo);
                    } else {
                        // Single video: clear the queue only once
                        if (!isQueueCleared) {
                            // A single video (no playlist name) empties the queue only the first
                            // time in this service's life, guarded by isQueueCleared; later single
                            // videos are appended. Example: starting A gives [A]. Starting B then
                            // gives [A, B] with index 1. Starting A again finds it at index 0.
                            playQueue.clear();
                            isQueueCleared = true;
                            AppUtils.log(TAG, "Clear Data");
                        }
                        // Only the first item of VIDEO_LIST is used, and it is appended only if
                        // the queue does not already contain it.
                        if (playQueue != null && playQueue.size() >= 0 && !playQueue.contains(videoList.get(0))) {
                            playQueue.add(videoList.get(0));
                        }
                        currentIndex = playQueue.getIndexOf(videoList.get(0));
                        currentVideo = (VideoBean) playQueue.getAt(currentIndex);
                    }
                    // The title and cover are refreshed before playback starts.
                    updateNotification();
                    // A ready player loads the video directly at offset 0. Otherwise initPlayer
                    // receives a listener, and playback starts from onPlayerReady. That listener
                    // is created only on this path, and its callbacks read currentIndex,
                    // currentVideo, repeatMode and the queue as they are when each event fires.
                    if (playerControlView.isPlayerReady()) {
                        playerWebView.loadVideo(currentVideo.getVideoId(), 0.0F);
                    } else {
                        playerControlView.initPlayer(new PlayerListener() {
                            @Override
                            public void onPlayerReady() {
                                playVideoAt(currentIndex, currentVideo.getVideoId(), 0L);
                            }

                            @Override
                            public void onPlayerStateChanged(int state) {
                                // 0 - video ended
                                if (state == 0) {
                                    // When state 0 arrives, the repeat mode decides what follows.
                                    // REPEAT_NONE moves to the next item until the last one and
                                    // then pauses. REPEAT_ONE plays the same video again.
                                    // REPEAT_ALL wraps from the last item back to index 0. Example
                                    // with 3 items at index 2: NONE pauses, ALL plays index 0.
                                    switch (repeatMode) {
                                        case REPEAT_NONE:
                                            // The end-of-queue test comes before incrementIndex.
                                            // So even with shuffle on, playback stops once the
                                            // current item sits at the last position, although
                                            // shuffle itself picks positions at random.
                                            if (currentIndex < playQueue.size() - 1) {
                                                currentVideo = (VideoBean) playQueue.getAt(incrementIndex(PlayBackService.this));
                                                playVideoAt(currentIndex, currentVideo.getVideoId(), 0L);
                                                updateNotification();
                                                break;
                                            }
                                            playerControlView.pauseVideo();
                                            break;
                                        case REPEAT_ONE:
                                            playerControlView.playVideo();
                                            break;
                                        case REPEAT_ALL:
                                            if (currentIndex < playQueue.size() - 1) {
                                                currentVideo = (VideoBean) playQueue.getAt(incrementIndex(PlayBackService.this));
                                                playVideoAt(currentIndex, currentVideo.getVideoId(), 0L);
                                            } else {
                                                // The wrap-around ignores shuffle and goes to index
                                                // 0.
                                                currentIndex = 0;
                                                currentVideo = (VideoBean) playQueue.getAt(currentIndex);
                                                playVideoAt(currentIndex, currentVideo.getVideoId(), 0L);
                                            }
                                            updateNotification();
                                            break;
                                        default:
                                            playerControlView.pauseVideo();
                                    }
                                }
                            }

                            @Override
                            public void onVideoTitleLoaded(String title) {
                                // When the player reports a title, the queue header receives it
                                // together with currentVideo's published date and description. A
                                // date that fails to parse is only logged, and the description is
                                // still set.
                                if (queueAdapter != null && title != null) {
                                    queueAdapter.setVideoTitle(title);
                                    try {
                                        queueAdapter.setPublishedDate(DateHelper.formatPublishedDate(currentVideo.getPublishedAt()));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    queueAdapter.setDescription(currentVideo.getVideoDescript());
                                }
                            }
                        }, true);
                    }
                    // Redraws the queue, since either branch above may have changed it.
                    queueAdapter.notifyDataSetChanged();
                } else if (action.equals(ACTION_CLOSE)) {
                    // Leaves full screen first, as the player's close button does.
                    new CloseWindowListener().onClick(null);
                } else if (action.equals(ACTION_ZOOM)) {
                    // The notification's zoom action expands the window only from the floating
                    // layout; when the window is already expanded it does nothing.
                    if (isMiniMode) {
                        enterFullScreen();
                        isMiniMode = false;
                    }
                } else if (action.equals(ACTION_ADD_QUEUE)) {
                    // A video already in the queue is not added again, and the user gets a toast
                    // instead; the adapter is redrawn in both cases.
                    VideoBean videoData = intent.getParcelableExtra("VIDEO_DATA");
                    if (playQueue.contains(videoData)) {
                        Toast.makeText(applicationContext, getText(R.string.had_been_added_play_queue), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        playQueue.add(videoData);
                    }
                    queueAdapter.notifyDataSetChanged();
                } else if (action.equals(ACTION_SAVE_ENERGY)) {
                    // Save-energy takes priority. If it is on, this only turns it off and leaves
                    // the layout alone; otherwise an expanded window returns to the floating
                    // layout.
                    if (isSaveEnergy) {
                        toggleSaveEnergy();
                    } else if (!isMiniMode) {
                        restoreFloatingLayout(isFullWidth);
                        isMiniMode = true;
                    }
                } else if (action.equals(ACTION_CHANGE)) {
                    // Reapplies the floating size, which re-reads the stored SETTING_POUP_*
                    // values, but only while in mini mode.
                    if (isMiniMode) {
                        restoreFloatingLayout(isFullWidth);
                    }
                } else if (action.equals(ACTION_FULL_SCREEN_ON)) {
                    // The receiver is null after FullScreenListener dropped it. Each full-screen
                    // action recreates and registers one, so hardware callbacks resume.
                    if (hardwareReceiver == null) {
                        hardwareReceiver = new HardwareReceiver(applicationContext);
                        hardwareReceiver.setListener(this);
                        hardwareReceiver.register();
                    }
                    // The notice is shown unless the negative button has set SETTING_SHOW_NOTI to
                    // false.
                    if (settingsPreferences.getBoolean("SETTING_SHOW_NOTI", true)) {
                        // A service has no activity window, so the dialog needs its own theme
                        // wrapper and an overlay window type to show.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(applicationContext, R.style.AppTheme));
                        builder.setTitle(getString(R.string.youtube_error));
                        builder.setMessage(getString(R.string.youtube_terms));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setNegativeButton("DON'T SHOW AGAIN", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (settingsPreferences != null) {
                                    settingsPreferences.edit().putBoolean("SETTING_SHOW_NOTI", false).apply();
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        // The window type depends on the API level: TYPE_APPLICATION_OVERLAY from
                        // API 26, TYPE_SYSTEM_ERROR before. The added flags let the dialog appear
                        // over the lock screen.
                        alert.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        alert.show();
                    }
                } else if (action.equals(ACTION_FULL_SCREEN_OFF)) {
                    if (hardwareReceiver == null) {
                        hardwareReceiver = new HardwareReceiver(applicationContext);
                        hardwareReceiver.setListener(this);
                        hardwareReceiver.register();
                    }
                    // Full-screen counterpart of onScreenOff, which skips its work while
                    // isFullScreen is true: it pauses and shows the terms text as the notification
                    // title.
                    playerControlView.pauseVideo();
                    updateNotificationTitle(getString(R.string.youtube_terms));
                } else if (action.equals(ACTION_FULL_SCREEN_UNLOCK)) {
                    if (hardwareReceiver == null) {
                        hardwareReceiver = new HardwareReceiver(applicationContext);
                        hardwareReceiver.setListener(this);
                        hardwareReceiver.register();
                    }
                    // Full-screen counterpart of onUserPresent: it restores the video title and
                    // resumes playback.
                    updateNotificationTitle(currentVideo.getVideoTitle());
                    playerControlView.playVideo();
                } else if (action.equals(ACTION_FULL_SCREEN_HOME_PRESS)) {
                    if (hardwareReceiver == null) {
                        hardwareReceiver = new HardwareReceiver(applicationContext);
                        hardwareReceiver.setListener(this);
                        hardwareReceiver.register();
                    }
                    // Returning from full screen on home or recents. The floating windows are
                    // added again with the params that FullScreenListener saved, playback resumes,
                    // and the floating layout is applied. Nothing happens while isMiniMode is
                    // true.
                    if (!isMiniMode) {
                        isFullScreen = false;
                        windowManager.addView(trashView, trashLayoutParams);
                        windowManager.addView(playerView, playerLayoutParams);
                        playerWebView.play();
                        if (!isMiniMode) {
                            restoreFloatingLayout(isFullWidth);
                            isMiniMode = true;
                        }
                    }
                } else if (action.equals(ACTION_FULL_SCREEN_RECENT_PRESS)) {
                    if (hardwareReceiver == null) {
                        hardwareReceiver = new HardwareReceiver(applicationContext);
                        hardwareReceiver.setListener(this);
                        hardwareReceiver.register();
                    }
                    if (!isMiniMode) {
                        // Same steps as the home-press branch above.
                        isFullScreen = false;
                        windowManager.addView(trashView, trashLayoutParams);
                        windowManager.addView(playerView, playerLayoutParams);
                        playerWebView.play();
                        if (!isMiniMode) {
                            restoreFloatingLayout(isFullWidth);
                            isMiniMode = true;
                        }
                    }
                } else if (action.equals(ACTION_FULL_BACK_PRESS)) {
                    if (hardwareReceiver == null) {
                        hardwareReceiver = new HardwareReceiver(applicationContext);
                        hardwareReceiver.setListener(this);
                        hardwareReceiver.register();
                    }
                    // Returning with back resets the video container to the video height for
                    // screenWidth and shows the shadow. It then adds both windows again, resets
                    // the song icon to a 60 dp square at the left, and resumes playback.
                    // isMiniMode is left as it was.
                    isFullScreen = false;
                    ViewGroup.LayoutParams layoutParams = playerWrapContent.getLayoutParams();
                    layoutParams.height = (int) AppUtils.convertDpToPixel(baseContext, AppUtils.getVideoHeight(screenWidth));
                    playerWrapContent.setLayoutParams(layoutParams);
                    shadowBackground.setVisibility(View.VISIBLE);
                    windowManager.addView(trashView, trashLayoutParams);
                    windowManager.addView(playerView, playerLayoutParams);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    iconParams.width = DisplayHelper.dpToPx(60.0F);
                    iconParams.height = DisplayHelper.dpToPx(60.0F);
                    iconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    songIcon.setLayoutParams(iconParams);
                    playerWebView.play();
                } else if (action.equals(ACTION_HIDE_TOOLBAR)) {
                    // Flips toolbar visibility without consulting isToolbarEnabled.
                    if (actionBarLayout.getVisibility() == View.VISIBLE) {
                        actionBarLayout.setVisibility(View.GONE);
                    } else {
                        actionBarLayout.setVisibility(View.VISIBLE);
                    }
                } else if (action.equals(ACTION_COLLAPSE)) {
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Base overlay params: the overlay type depends on the API level. The window is not focusable,
     * so key input goes to the app behind it, and not touch-modal, so touches outside it pass
     * through. It is translucent, and its top-left gravity makes x and y pixel offsets from the
     * top-left corner. The starting position is 10, 100.
     */
    private WindowManager.LayoutParams createPlayerLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_DITHER;
        params.x = 10;
        params.y = 100;

        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    private WindowManager.LayoutParams createFallbackLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Same as createPlayerLayoutParams, except that before API 26 the type is
        // TYPE_SYSTEM_ERROR. onCreate uses these params when adding with the first ones throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_DITHER;
        params.x = 10;
        params.y = 100;

        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    // Floating mini window mode
    private WindowManager.LayoutParams setMiniWindowParams(int x, int y, int width, int height) {
        // The clear-then-set pair leaves FLAG_NOT_FOCUSABLE set, and FLAG_DIM_BEHIND is removed,
        // so the floating window neither takes focus nor dims the screen behind it. This method
        // writes only flags and size.
        playerLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        playerLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        playerLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        playerLayoutParams.width = width;
        playerLayoutParams.height = height;

        // Sets isMiniMode as a side effect, so callers that assign it again afterwards only repeat
        // the value.
        isMiniMode = true;
        return playerLayoutParams;
    }

    // Focusable window mode with dimmed background
    private WindowManager.LayoutParams setFocusableWindowParams(int x, int y, int width,
                                                                int height) {
        // Expanded mode removes FLAG_NOT_FOCUSABLE so the window can take focus and key input, and
        // sets FLAG_DIM_BEHIND. It applies size and position and clears isMiniMode.
        playerLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        playerLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        playerLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        playerLayoutParams.width = width;
        playerLayoutParams.height = height;
        playerLayoutParams.x = x;
        playerLayoutParams.y = y;

        isMiniMode = false;
        return playerLayoutParams;
    }

    //Fulscreen mode
    private WindowManager.LayoutParams setFullScreenParams(int width, int height) {
        // Dimensions
        playerLayoutParams.width = width;
        // Fixes the window size, portrait orientation and the origin at 0, 0, and gives the video
        // container the video height for screenWidth. Flags and isMiniMode are left as they are.
        playerLayoutParams.height = height;
        playerLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        ViewGroup.LayoutParams layoutParams = playerWrapContent.getLayoutParams();
        layoutParams.height = (int) AppUtils.convertDpToPixel(
                baseContext, AppUtils.getVideoHeight(screenWidth));
        playerWrapContent.setLayoutParams(layoutParams);

        shadowBackground.setVisibility(View.VISIBLE);

        playerLayoutParams.x = 0;
        playerLayoutParams.y = 0;

        return playerLayoutParams;
    }

    // Listener
    private View.OnTouchListener createWindowDragListener() {
        // touchDownRawX/Y and startWindowX/Y are service fields shared with the song icon
        // listener, so they describe the latest ACTION_DOWN of either listener.
        return new View.OnTouchListener() {
            private long downTime;
            private Boolean isPressed = false;
            // A release within 200 ms of ACTION_DOWN counts as a tap.
            private static final int TAP_DELAY_MS = 200;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean result = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        /*--Play-*/
                        startWindowX = playerLayoutParams.x;
                        // Window position and finger position at the start of the gesture;
                        // ACTION_MOVE offsets the window from these.
                        startWindowY = playerLayoutParams.y;

                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();

                        // Press time for the tap test. The trash target appears next and hides
                        // again on ACTION_UP.
                        downTime = Calendar.getInstance().getTimeInMillis();
                        /*-Trash-*/
                        trashView.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        /*-trash-*/
                        trashView.setVisibility(View.GONE);
                        /*-player-*/
                        long timeDown = Calendar.getInstance().getTimeInMillis() - downTime;
                        // Taps are detected by duration alone; finger travel is not checked, so a
                        // quick flick also counts. Example: a release 150 ms after the press is a
                        // tap, one at 250 ms is not.
                        if (timeDown - downTime < TAP_DELAY_MS && timeDown < TAP_DELAY_MS) {
                            // A tap on an expanded window returns it to floating. On a floating
                            // window it expands once the player is ready: into the landscape size
                            // if isFullScreen is set, into the focusable full layout otherwise.
                            // Before the player is ready it shows a wait toast.
                            if (!isMiniMode) {
                                restoreFloatingLayout(isFullWidth);
                                isMiniMode = true;
                            } else if (playerControlView.isPlayerReady()) {
                                isMiniMode = false;
                                if (isFullScreen) {
                                    // The landscape size swaps the axes. Example: screenWidth
                                    // 1080, screenHeight 1857, statusBarHeight 63 and
                                    // navigationBarHeight 126 give a window 2046 wide (1857 + 63 +
                                    // 126) and 891 high (1080 − 126 − 63).
                                    windowManager.updateViewLayout(playerView, setLandscapeParams(screenHeight + statusBarHeight + navigationBarHeight, screenWidth - navigationBarHeight - statusBarHeight));
                                } else {
                                    enterFullScreen();
                                }
                            } else {
                                Toast.makeText(applicationContext, applicationContext.getString(R.string.please_wait_player), Toast.LENGTH_LONG).show();
                            }
                        }
                        /*-Drag Trash-*/
                        if (playerLayoutParams.y + settingsPreferences.getInt("SETTING_POUP_HEIGHT", screenWidth * 9 / 32) + actionBarHeight
                                >= screenHeight - resources.getDimensionPixelSize(R.dimen.view_trash_can_height) - statusBarHeight) {
                            // Reached when the window is released over the trash. The window's
                            // bottom edge is estimated as y plus the stored popup height (default
                            // screenWidth × 9/32) plus actionBarHeight, and compared with
                            // screenHeight minus the trash height and the status bar. Example:
                            // screenHeight 1857, trash 200 and status 63 give 1594; with popup 303
                            // and action bar 120, a release at y 1171 or more closes the player.
                            // This test also runs after a tap.
                            savePrefsAndStop();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the start position plus the finger's raw travel.
                        // Example: start 10, 100 and a move of +40, −20 px give 50, 80.
                        playerLayoutParams.x = startWindowX + (int) (event.getRawX() - touchDownRawX);
                        playerLayoutParams.y = startWindowY + (int) (event.getRawY() - touchDownRawY);

                        // The trash switches to its activated background once the estimated bottom
                        // edge passes screenHeight minus a third of the trash height. Example:
                        // screenHeight 1857 and trash 200 give a threshold of 1791, since 200 / 3
                        // truncates to 66.
                        if (playerLayoutParams.y + settingsPreferences.getInt("SETTING_POUP_HEIGHT", screenWidth * 9 / 32) + actionBarHeight
                                >= screenHeight - resources.getDimensionPixelSize(R.dimen.view_trash_can_height) / 3) {
                            trashView.setBackground(resources.getDrawable(R.drawable.view_trash_background_activated));
                        } else {
                            trashView.setBackground(resources.getDrawable(R.drawable.view_trash_background));
                        }

                        // Each move event pushes the edited shared params to the window.
                        windowManager.updateViewLayout(playerView, playerLayoutParams);
                        break;
                    default:
                        // Other actions return false, so the event is not consumed here.
                        result = false;
                }
                return result;
            }
        };
    }

    /**
     * The gesture is a tap if the finger moved less than 25 px on both axes. Example: 10 px across
     * and 30 px down is a drag; 10 and 20 is a tap.
     */
    private boolean isTapGesture(float downTouchX, float upTouchX,
                                 float downTouchY, float upTouchY) {
        float eventXValue = Math.abs(downTouchX - upTouchX);
        float eventYValue = Math.abs(downTouchY - upTouchY);

        return !(eventXValue >= 25 || eventYValue >= 25);
    }

    private View.OnTouchListener createTrashDragListener() {
        // Unlike the cover listener, this one shows the trash only after 100 ms of holding and
        // detects taps by distance through isTapGesture. Its drop test also depends on whether the
        // content is collapsed.
        return new View.OnTouchListener() {
            private float downX;
            private float downY;
            private long downTime;
            private Boolean isPressed = false;
            private static final int TAP_DELAY_MS = 200;
            // Handler bound to the thread that builds the listener; it is used only for the
            // delayed trash show.
            final Handler handler = new Handler();

            final Runnable showTrashRunnable = new Runnable() {
                @Override
                public void run() {
                    // Checks the flag because the post may fire after the finger has lifted.
                    if (trashVisibleFlag[0]) {
                        trashView.setVisibility(View.VISIBLE);
                    }
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean result = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startWindowX = playerLayoutParams.x;
                        startWindowY = playerLayoutParams.y;

                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();

                        trashVisibleFlag[0] = true;
                        // If the finger lifts within 100 ms, ACTION_UP removes this post and
                        // clears the flag, so a quick tap does not show the trash.
                        handler.postDelayed(showTrashRunnable, 100);
                        break;
                    case MotionEvent.ACTION_UP:

                        // The release position, which isTapGesture compares with touchDownRawX/Y.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        trashVisibleFlag[0] = false;
                        trashView.setVisibility(View.GONE);
                        // Removes every pending post of this handler; showTrashRunnable is the
                        // only thing ever posted to it.
                        handler.removeCallbacksAndMessages(null);

                        // performClick runs the song icon's click listener, which toggles the
                        // content, before the drop test below. The test therefore sees the
                        // visibility after the toggle.
                        if (isTapGesture(touchDownRawX, downX, touchDownRawY, downY)) {
                            songIcon.performClick();
                        }

                        // Drop test: with the content shown, the estimated bottom edge includes
                        // the stored popup height; when collapsed, it is y plus actionBarHeight.
                        // Breaking out keeps the service running; reaching savePrefsAndStop ends
                        // it.
                        if (isContentVisible) {
                            if (playerLayoutParams.y + settingsPreferences.getInt("SETTING_POUP_HEIGHT", screenWidth * 9 / 32) + actionBarHeight
                                    < screenHeight - resources.getDimensionPixelSize(R.dimen.view_trash_can_height) - statusBarHeight) {
                                break;
                            }
                        } else if (playerLayoutParams.y + actionBarHeight < screenHeight - resources.getDimensionPixelSize(R.dimen.view_trash_can_height) - statusBarHeight) {
                            break;
                        }
                        savePrefsAndStop();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        playerLayoutParams.x = startWindowX + (int) (event.getRawX() - touchDownRawX);
                        playerLayoutParams.y = startWindowY + (int) (event.getRawY() - touchDownRawY);
                        // Same activated-background rule as the cover listener, and the popup
                        // height is counted even while collapsed.
                        if (playerLayoutParams.y + settingsPreferences.getInt("SETTING_POUP_HEIGHT", screenWidth * 9 / 32) + actionBarHeight
                                >= screenHeight - resources.getDimensionPixelSize(R.dimen.view_trash_can_height) / 3) {
                            trashView.setBackground(resources.getDrawable(R.drawable.view_trash_background_activated));
                        } else {
                            trashView.setBackground(resources.getDrawable(R.drawable.view_trash_background));
                        }
                        windowManager.updateViewLayout(playerView, playerLayoutParams);
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        };
    }

    private void toggleContentVisibility() {

        // Collapsing shrinks the window to a 68 dp square and hides the content views, leaving the
        // song icon. Expanding shows the views again and lets restoreFloatingLayout compute and
        // apply the size.
        if (isContentVisible) {
            playerLayoutParams.width = DisplayHelper.dpToPx(68.0F);
            playerLayoutParams.height = DisplayHelper.dpToPx(68.0F);
            // Dismiss video content
            playerWrapContent.setVisibility(View.GONE);
            actionBarLayout.setVisibility(View.GONE);
            coverVideoView.setVisibility(View.GONE);
            actionBarLayout.setVisibility(View.GONE);
            shadowBackground.setVisibility(View.GONE);
            playerInfoView.setVisibility(View.GONE);
            // The collapsed size is applied here directly, while the expand path relies on the
            // updateViewLayout inside restoreFloatingLayout.
            windowManager.updateViewLayout(playerView, playerLayoutParams);
            isContentVisible = false;
        } else {
            isContentVisible = true;
            playerWrapContent.setVisibility(View.VISIBLE);
            shadowBackground.setVisibility(View.VISIBLE);
            coverVideoView.setVisibility(View.VISIBLE);
            if (appDataManager.isToolbarEnabled()) {
                actionBarLayout.setVisibility(View.VISIBLE);
            }
            playerInfoView.setVisibility(View.VISIBLE);
            restoreFloatingLayout(isFullWidth);
        }
    }

    /**
     * Returns to the floating layout. It sets mini mode and shows the icon and cover. It resets
     * the orientation only when both isFullScreen and landscape orientation are set. It puts
     * contentMargin around the player, lets the video container fill it, hides the full controls
     * and shows the shadow.
     */
    private void restoreFloatingLayout(boolean isFullWidth) {
        /*
        RestoreFloatingLayout
         */
        isMiniMode = true;
        if (appDataManager.isToolbarEnabled()) {
            actionBarLayout.setVisibility(View.VISIBLE);
        }
        songIcon.setVisibility(View.VISIBLE);
        coverVideoView.setVisibility(View.VISIBLE);
        if (isFullScreen &&
                playerLayoutParams.screenOrientation
                        == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            playerLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            isFullScreen = false;
        }
        ViewGroup.MarginLayoutParams playerParams = (ViewGroup.MarginLayoutParams) wrapPlayer.getLayoutParams();
        playerParams.setMargins(contentMargin, contentMargin, contentMargin, contentMargin);
        wrapPlayer.setLayoutParams(playerParams);

        ViewGroup.LayoutParams layoutParams = playerWrapContent.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerControlView.setVisibility(View.GONE);
        shadowBackground.setVisibility(View.VISIBLE);
        playerWrapContent.setLayoutParams(layoutParams);

        // The size depends on isFullWidth. When true, the stored SETTING_POUP_WIDTH/HEIGHT are
        // used, with defaults of 3/4 of the screen width and width × 27/64, which is 3/4 × 9/16.
        // When false, the size is the full screen width and width × 9/16, and stored values are
        // ignored. Example at 1080 px: true gives 810 × 455, false gives 1080 × 607, each height
        // plus actionBarHeight + contentMargin − 2.
        if (isFullWidth) {
            int width = AppUtils.getScreenWidth(this) * 3 / 4;
            int height = AppUtils.getScreenWidth(this) * 27 / 64;
            windowManager.updateViewLayout(playerView, setMiniWindowParams(10, 100,
                    settingsPreferences.getInt("SETTING_POUP_WIDTH", width),
                    settingsPreferences.getInt("SETTING_POUP_HEIGHT", height) + actionBarHeight + contentMargin - 2));
        } else {
            int width = AppUtils.getScreenWidth(this);
            int height = AppUtils.getScreenWidth(this) * 9 / 16;
            windowManager.updateViewLayout(playerView, setMiniWindowParams(10, 100,
                    width,
                    height + actionBarHeight + contentMargin - 2));
        }
    }

    /**
     * Expanded layout. The floating chrome is hidden, the video container gets the video height
     * for screenWidth, and the margins go to zero. The window becomes focusable and dimmed, sized
     * screenWidth × screenHeight at 0, 0, and the full controls are shown. isFullScreen is not
     * changed.
     */
    private void enterFullScreen() {
        songIcon.setVisibility(View.GONE);
        coverVideoView.setVisibility(View.GONE);
        actionBarLayout.setVisibility(View.GONE);
        shadowBackground.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = playerWrapContent.getLayoutParams();
        layoutParams.height = (int) AppUtils.convertDpToPixel(applicationContext,
                AppUtils.getVideoHeight(screenWidth));
        playerWrapContent.setLayoutParams(layoutParams);
        ViewGroup.MarginLayoutParams playerParams = (ViewGroup.MarginLayoutParams) wrapPlayer.getLayoutParams();
        playerParams.setMargins(0, 0, 0, 0);
        wrapPlayer.setLayoutParams(playerParams);
        windowManager.updateViewLayout(playerView,
                setFocusableWindowParams(0, 0, screenWidth, screenHeight));
        playerControlView.setVisibility(View.VISIBLE);
        playerControlView.showControls();
    }
    private void toggleSaveEnergy() {
        // Save-energy hides the info panel and centres the player; turning it off shows the panel
        // again and removes the centring.
        if (isSaveEnergy) {
            isSaveEnergy = false;
            playerInfoView.setVisibility(View.VISIBLE);
            wrapPlayer.setGravity(Gravity.NO_GRAVITY);

        } else {
            isSaveEnergy = true;
            playerInfoView.setVisibility(View.GONE);
            wrapPlayer.setGravity(Gravity.CENTER);
        }
    }

    /*
      Landscape mode for fullscreen
     */
    private WindowManager.LayoutParams setLandscapeParams(int width, int height) {
        // The landscape shape comes from the swapped width and height that the caller passes;
        // screenOrientation is set to portrait here. The window becomes focusable without dimming,
        // and the video container fills it. isMiniMode and isFullScreen are both updated, so the
        // next tap on the cover returns the window to floating.
        coverVideoView.setVisibility(View.GONE);
        actionBarLayout.setVisibility(View.GONE);
        shadowBackground.setVisibility(View.GONE);
        playerLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        playerLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) wrapPlayer.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        wrapPlayer.setLayoutParams(params);

        playerLayoutParams.width = width;
        playerLayoutParams.height = height;

        ViewGroup.LayoutParams layoutParams = playerWrapContent.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerWrapContent.setLayoutParams(layoutParams);

        playerLayoutParams.x = 0;
        playerLayoutParams.y = 0;

        isMiniMode = false;
        isFullScreen = true;

        playerControlView.setVisibility(View.VISIBLE);
        playerControlView.showControls();
        return playerLayoutParams;
    }

    /*
    Layout of the trash view shown while moving the player
     */
    public WindowManager.LayoutParams getTrashLayoutParams() {
        // Shapes the shared trash params into a full-width bar anchored bottom-left, as tall as
        // its content. It must be called after trashLayoutParams has been assigned.
        trashLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        trashLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        trashLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        trashLayoutParams.x = 0;
        trashLayoutParams.y = 0;

        return trashLayoutParams;
    }

    private View.OnClickListener getCloseListener() {
        return closeListener;
    }

    @Override
    public void onDestroy() {
        // Teardown order: mark playback stopped in PlayerStateManager, unregister the receiver,
        // release the control view, remove both windows, destroy the web view, then drop the
        // static references.
        super.onDestroy();
        PlayerStateManager.getInstance(this).setServiceStopped(true);
        hardwareReceiver.unregister();
        playerControlView.release();
        if (playerView != null) {
            // removeViewImmediate detaches the window synchronously, before the references below
            // are cleared.
            windowManager.removeViewImmediate(playerView);
        }

        if (trashView != null) {
            windowManager.removeViewImmediate(trashView);
        }

        if (playerWebView != null) {
            // Exceptions from destroy are only printed, so teardown continues.
            try {
                playerWebView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // From here on, static getters such as getPlayerView return null. isFullScreen,
        // isSaveEnergy, screenWidth and serviceIntent are not reset and keep their values for the
        // next instance.
        hardwareReceiver = null;
        playerView = null;
        windowManager = null;
        playerLayoutParams = null;
        trashLayoutParams = null;
        applicationContext = null;
        baseContext = null;

        playerView = null;
        trashView = null;
        shadowBackground = null;
        wrapPlayer = null;
        playerWrapContent = null;
        playerWebView = null;
        playerControlView = null;
        playerInfoView = null;
        coverVideoView = null;
        actionBarLayout = null;

        layoutInflater = null;
        notificationManager = null;
        notification = null;

        settingsPreferences = null;
        resources = null;
        queueAdapter = null;
        playlistName = null;
        gsonBuilder = null;
        playQueue = null;
        closeListener = null;

        // stopForeground(true) also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service supports only start requests; binding to it throws.
        throw new UnsupportedOperationException("Cannot bind to this service.");
    }

    private void savePrefsAndStop() {
        //Backup current Repeat Mode and Shuff Mode
        settingsPreferences.edit().putInt("SETTING_PLAYER_QUEUE", repeatMode).apply();
        // Modes are written with apply, which saves them asynchronously, before the service stops.
        settingsPreferences.edit().putInt("SETTING_PLAYER_SHUFF", shuffleMode).apply();

        //destroy service and background views
        stopSelf();
        // stopSelf asks the system to stop the service, and onDestroy then performs the window and
        // view teardown.
        stopForeground(true);
    }

    private Notification buildNotification(PendingIntent contentIntent) {
        // This local variable is used only to create the channel; callers post the notification
        // through the field.
        NotificationManager notificationManager = null;
        String channelId = "123456";
        //If API >= 26 Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a channel must exist before posting. It is created on every build, and
            // creating a channel with an existing id does not add a duplicate.
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(mChannel);
        }
        // The channel id is passed on older releases too, where it has no effect.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_music_video_white_24dp);
        // The custom RemoteViews replace the standard content, and the zoom intent is the content
        // intent.
        notificationBuilder.setContent(notificationViews);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        return notificationBuilder.build();

    }

    private void updateNotification() {
        // Picasso delivers the thumbnail to this target. Each callback writes a bitmap into the
        // cover slot of notificationViews and reposts the current notification under id 101.
        Target target = new Target() {

            // This is not a Picasso callback; onBitmapFailed forwards to it. The cast requires the
            // error drawable, R.drawable.error, to be a BitmapDrawable.
            public void showErrorDrawable(Drawable errorDrawable) {
                notificationViews.setImageViewBitmap(R.id.player_notification_cover,
                        ((BitmapDrawable) errorDrawable).getBitmap());
                if (notificationManager != null) {
                    notificationManager.notify(101, notification);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // The same cast applies to the placeholder, which is also R.drawable.error.
                notificationViews.setImageViewBitmap(R.id.player_notification_cover,
                        ((BitmapDrawable) placeHolderDrawable).getBitmap());
                if (notificationManager != null) {
                    notificationManager.notify(101, notification);
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // A null bitmap falls back to the decoded error drawable.
                if (bitmap != null) {
                    notificationViews.setImageViewBitmap(R.id.player_notification_cover, bitmap );
                } else {
                    notificationViews.setImageViewBitmap(R.id.player_notification_cover, BitmapFactory.decodeResource(baseContext.getResources(), R.drawable.error));
                }

                if (notificationManager != null) {
                    notificationManager.notify(101, notification);
                }

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                showErrorDrawable(errorDrawable);
            }


        };

        // Without a thumbnail URL, no load starts and the cover keeps its previous bitmap.
        if (currentVideo.getVideoThumb() != null && !currentVideo.getVideoThumb().isEmpty()) {
            Picasso.get().load(currentVideo.getVideoThumb()).placeholder(R.drawable.error).error(R.drawable.error).into(target);

        }
        // The title is set before the rebuild. The rebuilt notification is posted under id 101,
        // the id passed to startForeground, so it replaces the foreground notification.
        notificationViews.setTextViewText(R.id.player_notification_title, currentVideo.getVideoTitle());
        notification = buildNotification(zoomPendingIntent);
        notificationManager.notify(101, notification);
    }

    private void updateNotificationTitle(String title) {
        // Changes only the title in the shared views and reposts the last built notification, so
        // startForegroundNotification must already have built one.
        notificationViews.setTextViewText(R.id.player_notification_title, title);
        notificationManager.notify(101, notification);
    }

    private void startForegroundNotification() {
        Intent zoomIntent = new Intent(this, PlayBackService.class);
        Intent closeIntent = new Intent(this, PlayBackService.class);

        zoomIntent.setAction(PlayBackService.ACTION_ZOOM);
        closeIntent.setAction(PlayBackService.ACTION_CLOSE);

        // Both pending intents use request code 0 but carry different actions, so they stay two
        // separate pending intents rather than one updated entry.
        zoomPendingIntent = PendingIntent.getService(this, 0, zoomIntent, 0);
        // Tapping the title or the cover sends ACTION_ZOOM, and the close view sends ACTION_CLOSE.
        notificationViews.setOnClickPendingIntent(R.id.player_notification_title, zoomPendingIntent);
        notificationViews.setOnClickPendingIntent(R.id.player_notification_cover, zoomPendingIntent);

        closePendingIntent = PendingIntent.getService(this, 0, closeIntent, 0);
        notificationViews.setOnClickPendingIntent(R.id.player_notification_close, closePendingIntent);

        notification = buildNotification(zoomPendingIntent);

        // Id 101 is shared with every later notify call in this class.
        startForeground(101, notification);
    }

    @Override
    public void onHomePressed() {
        // Acts only on an expanded window outside full screen. It returns the window to the
        // floating layout and flips save-energy, turning it on if it was off and off if it was on.
        if (!isMiniMode && !isFullScreen) {
            restoreFloatingLayout(isFullWidth);
            toggleSaveEnergy();
            isMiniMode = true;
        }
    }

    @Override
    public void onRecentAppsPressed() {
        // Same handling as onHomePressed.
        if (!isMiniMode && !isFullScreen) {
            restoreFloatingLayout(isFullWidth);
            toggleSaveEnergy();
            isMiniMode = true;
        }
    }

    @Override
    public void onScreenOff() {
        // Pauses playback and replaces the notification title with the terms text, except in full
        // screen, where the ACTION_FULL_SCREEN_OFF branch does the same.
        if (!isFullScreen) {
            playerControlView.pauseVideo();
            updateNotificationTitle(getString(R.string.youtube_terms));
        }
    }

    @Override
    public void onScreenOn() {
        // Shows the same notice as the ACTION_FULL_SCREEN_ON branch, but it is skipped in full
        // screen. Its window uses TYPE_PHONE before API 26 and takes not-focusable and
        // not-touch-modal flags instead of lock-screen flags.
        if (settingsPreferences.getBoolean("SETTING_SHOW_NOTI", true)) {
            if (!isFullScreen) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(applicationContext, R.style.AppTheme));
                builder.setTitle(getString(R.string.youtube_error));
                builder.setMessage(getString(R.string.youtube_terms));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("DON'T SHOW AGAIN", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (settingsPreferences != null) {
                            settingsPreferences.edit().putBoolean("SETTING_SHOW_NOTI", false).apply();
                        }
                    }
                });

                AlertDialog alert = builder.create();
                int overlayType;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    overlayType = WindowManager.LayoutParams.TYPE_PHONE;
                }
                alert.getWindow().setType(overlayType);
                alert.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_DITHER);
                alert.show();
            }
        }
    }

    @Override
    public void onUserPresent() {
        // Resumes playback and restores the title unless in full screen, where
        // ACTION_FULL_SCREEN_UNLOCK covers that case.
        if (!isFullScreen) {
            updateNotificationTitle(currentVideo.getVideoTitle());
            playerControlView.playVideo();
        }

    }


    /*
    Load Related Video
     */
    private void fetchRelatedVideos(String videoId) {
        // Sends a GET request to the URL built by AppUtils.buildRelatedVideosUrl for videoId. The
        // response is parsed into SearchVideo with a Gson built from gsonBuilder.
        RequestCall request = OkHttpUtils
                .get()
                .url(AppUtils.buildRelatedVideosUrl(videoId, null, 20))
                .build();

        request.execute(new GsonCallback(gsonBuilder.create(), SearchVideo.class) {
            @Override
            public void onResponse(Object response, int id) {
                handleResponse((SearchVideo) response, id);
            }

            public void handleResponse(SearchVideo searchVideo, int id) {
                // A null result leaves the current related list as it was. Otherwise the list is
                // cleared, refilled with the converted items, and the adapter redrawn.
                if (searchVideo != null) {
                    ArrayList<VideoBean> items = VideoBean.getListFromResource(searchVideo);
                    searchResults.clear();
                    searchResults.addAll(items);
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void toggleRepeatMode() {
        // Cycles 0 → 1 → 2 → 0, and sends any other value to 0. The colour is colorPrimary unless
        // the new mode is REPEAT_NONE. Example: REPEAT_ALL becomes REPEAT_NONE with the off
        // colour.
        int repeatColor = R.color.colorPrimary;
        int repeatIcon;
        switch (repeatMode) {
            case REPEAT_NONE:
                repeatMode = REPEAT_ONE;
                repeatIcon = R.drawable.ic_repeat_one_white_24dp;
                break;
            case REPEAT_ONE:
                repeatMode = REPEAT_ALL;
                repeatIcon = R.drawable.ic_repeat_white_24dp;
                break;
            case REPEAT_ALL:
                repeatMode = REPEAT_NONE;
                repeatColor = R.color.c_floral_white;
                repeatIcon = R.drawable.ic_repeat_white_24dp;
                break;
            default:
                repeatMode = REPEAT_NONE;
                repeatColor = R.color.c_floral_white;
                repeatIcon = R.drawable.ic_repeat_white_24dp;
        }

        playerControlView.setRepeatIcon(repeatIcon);
        playerControlView.setRepeatColor(repeatColor);
    }

    /**
     * Get webView player
     *
     * @return Webview player
     */
    public static PlayerView getPlayerView() {
        // Returns null after onDestroy has run.
        return playerWebView;
    }

    public static LinearLayout getWrapPlayer() {
        return wrapPlayer;
    }

    public static RelativeLayout getPlayerWrapContent() {
        return playerWrapContent;
    }

    /**
     * Builds or reuses the static serviceIntent with the extras that the ACTION_PLAY branch reads.
     * Example: startPlayback(ctx, "chart_list", list, 3) starts at index 3 of list and marks it as
     * chart_list, which enables the id refresh in that branch.
     */
    public static void startPlayback(final Context context, String playlistName,
                                     ArrayList<VideoBean> playlist, int selection) {
        if (serviceIntent == null) {
            serviceIntent = new Intent(context, PlayBackService.class);
        }

        serviceIntent.putExtra("VIDEO_POS", selection);
        serviceIntent.putExtra("VIDEO_PLAYLIST", playlistName);
        serviceIntent.putParcelableArrayListExtra("VIDEO_LIST", playlist);
        serviceIntent.setAction(ACTION_PLAY);

        // The first call creates the service, so onCreate runs before onStartCommand reads these
        // extras.
        context.startService(serviceIntent);
    }

    private void sendBroadcastExtra(int action) {
        // Reuses one intent, so each call overwrites the previous extra value.
        broadcastIntent.putExtra(EXTRA_BROADCAST, action);
        sendBroadcast(broadcastIntent);
    }

    public static void startHideToolbar(final Context context) {
        if (serviceIntent == null) {
            serviceIntent = new Intent(context, PlayBackService.class);
        }

        // Only the action changes. Extras from an earlier startPlayback stay on the shared intent,
        // and the hide-toolbar branch ignores them.
        serviceIntent.setAction(ACTION_HIDE_TOOLBAR);

        context.startService(serviceIntent);
    }

    public boolean isNotChartList(String playlistName) {

        // Returns true for null and for any name other than chart_list.
        return playlistName == null || !playlistName.equals("chart_list");
    }

    public void playVideoAt(int index, String videoId, long timeMillis) {
        // Marks the service as not stopped and loads the video at the given offset through the
        // control view. It then passes the index to the queue adapter and scrolls the queue list
        // to it. currentIndex and currentVideo are not changed here, so callers set them first.
        PlayerStateManager.getInstance(this).setServiceStopped(false);
        playerControlView.loadVideo(videoId, timeMillis);
        queueAdapter.setCurrentPosition(index);
        playerInfoView.getListViewOne().smoothScrollToPosition(index);
    }

    /**
     * Toggle repeat mode
     */
    class PlayQueueClickListener implements View.OnClickListener {
        /**
         * Wired through setPlayQueueListener; each press cycles the repeat mode.
         */
        @Override
        public void onClick(View view) {
            toggleRepeatMode();
        }
    }

    /*
    *声明下一曲的监听器
    */
    class SkipNextListener implements View.OnClickListener {
        /*
        *当用户点击下一曲时会调取该方法，获取下一首信息并调用相应方法赋值到控制器
        */
        @Override
        public void onClick(View view) {
            // At the last item the next press wraps to index 0. Otherwise incrementIndex moves one
            // step or, with shuffle on, to a random other position. Example: 4 items at index 3 go
            // to 0.
            if (currentIndex < playQueue.size() - 1) {
                currentVideo = (VideoBean) playQueue.getAt(incrementIndex(PlayBackService.this));
                playVideoAt(currentIndex, currentVideo.getVideoId(), 0);
            } else {
                currentIndex = 0;
                currentVideo = (VideoBean) playQueue.getAt(currentIndex);
                playVideoAt(currentIndex, currentVideo.getVideoId(), 0);
            }
            updateNotification();
        }
    }

    class SkipPreviousListener implements View.OnClickListener {
        /*
        *当用户点击上一曲时会调取该方法，获取上一首信息并调用相应方法赋值到控制器
        */
        @Override
        public void onClick(View view) {
            // Going back from index 0 wraps to the last item, and shuffle does not apply in this
            // direction. Example: 4 items at index 0 go to 3.
            if (currentIndex > 0) {
                currentVideo = (VideoBean) playQueue.getAt(decrementIndex(PlayBackService.this));
                AppUtils.log("Play", "Default" + playlistName);
                playVideoAt(currentIndex, currentVideo.getVideoId(), 0);
            } else {
                currentIndex = playQueue.size() - 1;
                currentVideo = (VideoBean) playQueue.getAt(currentIndex);
                playVideoAt(currentIndex, currentVideo.getVideoId(), 0);
            }
            updateNotification();
        }
    }

    class PlayerOptionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The menu is anchored to the tapped view and built from R.menu.player_menu.
            PopupMenu popupMenu = new PopupMenu(applicationContext, v);
            MenuInflater menuInflater = popupMenu.getMenuInflater();

            menuInflater.inflate(R.menu.player_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new ShareMenuItemClickListener());

            // PopupMenu.setGravity exists only from API 23, which is why the version is checked.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                popupMenu.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            }
            popupMenu.show();
        }

        /**
         * Xử lý các action của menu player
         */
        class ShareMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the share item has an action, and the method reports every item as handled
                // by returning true.
                switch (item.getItemId()) {
                    case R.id.share_play_video:
                        // Same share flow as the queue adapter's share button, including the
                        // ACTION_SAVE_ENERGY request first.
                        if (currentVideo.getVideoTitle() != null) {
                            Intent playIntent = new Intent(applicationContext, PlayBackService.class);
                            playIntent.setAction(PlayBackService.ACTION_SAVE_ENERGY);
                            startService(playIntent);

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentVideo.getVideoTitle() + " - Stream Tube App");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Youtube link: http://youtu.be/" + currentVideo.getVideoId() + "\nLink this app: " +
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + applicationContext.getPackageName())
                                    + "\n" + currentVideo.getVideoDescript());
                            startActivity(Intent.createChooser(sendIntent,
                                    getString(R.string.share_app_suggest))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        }
                        break;
                }
                return true;
            }
        }
    }

    class LaunchAppListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Coming back from full screen, the video container is taken from its current parent
            // and put back into wrapPlayer between its first two children. The floating windows
            // are then added again and playback resumes. Finally the full-screen activity is
            // finished, the floating layout applied and the hardware receiver recreated.
            if (PlayBackService.isFullScreen) {
                ((ViewGroup) PlayBackService.getPlayerWrapContent().getParent()).removeView(PlayBackService.getPlayerWrapContent());
                // The two children are read before removeAllViews so they can be re-added around
                // the video container. The container is detached first because a view that still
                // has a parent cannot be added elsewhere.
                View controlView = PlayBackService.getWrapPlayer().getChildAt(0);
                View infoView = PlayBackService.getWrapPlayer().getChildAt(1);
                PlayBackService.getWrapPlayer().removeAllViews();
                PlayBackService.getWrapPlayer().addView(controlView);
                PlayBackService.getWrapPlayer().addView(PlayBackService.getPlayerWrapContent());
                PlayBackService.getWrapPlayer().addView(infoView);
                windowManager.addView(trashView, trashLayoutParams);
                windowManager.addView(playerView, playerLayoutParams);
                playerWebView.play();
                FullScreenPlayerActivity.instance.finish();
                restoreFloatingLayout(isFullWidth);
                isFullScreen = false;
                if (hardwareReceiver == null) {
                    hardwareReceiver = new HardwareReceiver(applicationContext);
                    hardwareReceiver.setListener(PlayBackService.this);
                    hardwareReceiver.register();
                }
            } else {
                // Outside full screen, this returns to the floating layout and opens MainActivity
                // in a new task.
                restoreFloatingLayout(isFullWidth);
                Intent intent = new Intent(applicationContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    class FullScreenListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Leaving full screen is passed to the activity's back handling when it is running.
            // Entering it unregisters and drops the receiver and pauses playback. It then saves
            // the windows' current params, removes both windows and starts
            // FullScreenPlayerActivity.
            if (isFullScreen) {
                isFullScreen = false;
                if (FullScreenPlayerActivity.isRunning) {
                    FullScreenPlayerActivity.instance.onBackPressed();
                }
            } else {
                hardwareReceiver.unregister();
                hardwareReceiver = null;
                playerWebView.pause();
                //Trigger Full Screen Mode
                fullScreenIntent = new Intent(applicationContext, FullScreenPlayerActivity.class);
                fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The params are read back from the attached views, so the later addView calls
                // restore the window's last position and size.
                playerLayoutParams = (WindowManager.LayoutParams) playerView.getLayoutParams();
                trashLayoutParams = (WindowManager.LayoutParams) trashView.getLayoutParams();
                // Remove floating view
                windowManager.removeView(playerView);
                windowManager.removeView(trashView);
                applicationContext.startActivity(fullScreenIntent);
                isFullScreen = true;
            }
        }
    }

    class CloseWindowListener implements View.OnClickListener {
        /*--
        Remove Video View
        Set stop service
         */
        @Override
        public void onClick(View v) {
            // In full screen, the view tree and windows are restored as in LaunchAppListener and
            // the activity is finished; in both cases the modes are then saved and the service
            // stops.
            if (isFullScreen) {
                isFullScreen = false;
                ((ViewGroup) PlayBackService.getPlayerWrapContent().getParent()).removeView(PlayBackService.getPlayerWrapContent());
                View controlView = PlayBackService.getWrapPlayer().getChildAt(0);
                View infoView = PlayBackService.getWrapPlayer().getChildAt(1);
                PlayBackService.getWrapPlayer().removeAllViews();
                PlayBackService.getWrapPlayer().addView(controlView);
                PlayBackService.getWrapPlayer().addView(PlayBackService.getPlayerWrapContent());
                PlayBackService.getWrapPlayer().addView(infoView);
                windowManager.addView(trashView, trashLayoutParams);
                windowManager.addView(playerView, playerLayoutParams);
                FullScreenPlayerActivity.instance.finish();
                if (hardwareReceiver == null) {
                    hardwareReceiver = new HardwareReceiver(applicationContext);
                    hardwareReceiver.setListener(PlayBackService.this);
                    hardwareReceiver.register();
                }
            }
            savePrefsAndStop();
        }
    }

    class BackLargePlayerListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // In full screen this defers to the activity's back handling. An expanded window
            // returns to floating, and a floating window is left unchanged.
            if (isFullScreen) {
                FullScreenPlayerActivity.instance.onBackPressed();
            } else {
                if (!isMiniMode) {
                    restoreFloatingLayout(isFullWidth);
                    isMiniMode = true;
                }
            }
        }
    }

    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Stops directly through savePrefsAndStop; unlike CloseWindowListener, it does not
            // leave full screen first.
            savePrefsAndStop();
        }
    }
}
