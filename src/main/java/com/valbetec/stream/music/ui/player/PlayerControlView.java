/*
 * Control overlay for a PlayerView. It registers the web player's callback, tracks readiness and
 * play state, and mirrors the time, duration and play icon onto the service's static mini controls
 * whenever those exist. Calls must go in order: setPlayer, then initPlayer, then loadVideo or the
 * other player commands, since each of these uses the player field. Page events arrive through the
 * Callback on the main thread; state 1 sets playing, states 2 and 0 clear it. Ready, state and
 * title events go on to the PlayerListener until release clears it. The remaining setters wire
 * buttons in the inflated layout to the caller's listeners.
 */
package com.valbetec.stream.music.ui.player;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.floating.tube.player.R;
import com.valbetec.stream.music.handleevent.PlayerListener;
import com.valbetec.stream.music.service.PlayBackService;

import java.util.Locale;

/**
 * The controls over the video. Besides its own buttons it keeps the service's mini controls in step
 * with the player.
 */
public class PlayerControlView extends FrameLayout {
    private final ImageView playButton;
    private final ImageView repeatButton;
    private final TextView shuffleButton;
    private final SeekBar seekBar;
    private final TextView currentTime;
    private final TextView durationTime;
    private PlayerView player;
    private PlayerListener listener;
    /**
     * Set by the page's ready event and cleared by release; taps on the play button do nothing
     * while it is false.
     */
    private boolean playerReady;
    /**
     * Flipped by taps before the page reacts and later confirmed by state events, so it can
     * briefly run ahead of the page.
     */
    private boolean playing;
    private boolean autoPlay;

    /**
     * Only a finished drag seeks. Progress set in code by showTime also reaches onProgressChanged,
     * but that method does nothing, so the player is never sent back to its own position.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Progress is in whole seconds, since showTime sets both max and progress in seconds.
            player.seekTo(bar.getProgress());
        }
    };

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_player_control, this);
        playButton = findViewById(R.id.control_play_button);
        repeatButton = findViewById(R.id.control_repeat);
        shuffleButton = findViewById(R.id.control_shuffle);
        seekBar = findViewById(R.id.control_seek_bar);
        currentTime = findViewById(R.id.control_current_time);
        durationTime = findViewById(R.id.control_duration_time);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // setPlayed flips the state first, so the check below reads the new value: a tap while
        // playing sets playing to false and pauses.
        playButton.setOnClickListener(view -> {
            if (playerReady) {
                setPlayed(!playing);
                if (playing) {
                    player.play();
                } else {
                    player.pause();
                }
            }
        });
    }

    public void setPlayer(PlayerView player) {
        this.player = player;
    }

    /**
     * Starts the web player. autoPlay true plays each loaded video at once; false only cues it.
     */
    public void initPlayer(PlayerListener playerListener, boolean autoPlay) {
        this.listener = playerListener;
        this.autoPlay = autoPlay;
        player.initialize(new PlayerView.Callback() {
            @Override
            public void onPlayerReady() {
                playerReady = true;
                if (listener != null) {
                    listener.onPlayerReady();
                }
            }

            @Override
            public void onPlayerStateChanged(int state) {
                // States 3 (buffering) and 5 (cued) leave the icon and the flag as they are.
                if (state == 1) {
                    setPlayed(true);
                } else if (state == 2 || state == 0) {
                    setPlayed(false);
                }
                if (listener != null) {
                    listener.onPlayerStateChanged(state);
                }
            }

            @Override
            public void onVideoTitleLoaded(String title) {
                if (listener != null) {
                    listener.onVideoTitleLoaded(title);
                }
            }

            @Override
            public void onCurrentTime(float seconds) {
                // Fractions are dropped: 83.9 seconds becomes 83.
                showTime((int) seconds, false);
            }

            @Override
            public void onDuration(float seconds) {
                showTime((int) seconds, true);
            }
        });
    }

    private void showTime(int seconds, boolean isDuration) {
        // Example: 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, shown as 2:05.
        String text = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        // Both bars get the same value; the mini bar is skipped while the service has not created
        // it.
        for (SeekBar bar : new SeekBar[]{seekBar, PlayBackService.miniControlSeekBar}) {
            if (bar == null) {
                continue;
            }
            if (isDuration) {
                // The duration sets max, so progress then runs from 0 to the video's length in
                // seconds.
                bar.setMax(seconds);
            } else {
                bar.setProgress(seconds);
            }
        }
        for (TextView label : isDuration
                ? new TextView[]{durationTime, PlayBackService.miniControlDurationTime}
                : new TextView[]{currentTime, PlayBackService.miniControlCurrentTime}) {
            if (label != null) {
                label.setText(text);
            }
        }
    }

    public boolean isPlayerReady() {
        return playerReady;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Keeps the mini play button's icon in step with this one whenever the mini button exists.
     */
    public void setPlayed(boolean isPlaying) {
        playing = isPlaying;
        int icon = isPlaying ? R.drawable.ic_pause_circle_outline_72dp : R.drawable.ic_play_circle_outline_72dp;
        playButton.setImageResource(icon);
        if (PlayBackService.miniControlPlayButton != null) {
            PlayBackService.miniControlPlayButton.setImageResource(icon);
        }
    }

    /**
     * Milliseconds become seconds for the page, so 90500 ms starts the video at 90.5 s.
     */
    public void loadVideo(String videoId, long millis) {
        if (autoPlay) {
            player.loadVideo(videoId, millis / 1000f);
        } else {
            player.cueVideo(videoId, millis / 1000f);
        }
    }

    public void playVideo() {
        player.play();
    }

    public void pauseVideo() {
        player.pause();
    }

    /**
     * Stops handing the page's events on, so none reaches a stopped service.
     */
    public void release() {
        // The Callback stays registered with the page; later events still update the icon and
        // times but reach no listener, and the play button stops working.
        listener = null;
        playerReady = false;
    }

    public void showControls() {
        setVisibility(VISIBLE);
    }

    public SeekBar.OnSeekBarChangeListener getSeekBarListener() {
        return seekBarListener;
    }

    public void setRepeatIcon(int drawable) {
        repeatButton.setImageResource(drawable);
    }

    public void setRepeatColor(int color) {
        repeatButton.setColorFilter(ContextCompat.getColor(getContext(), color));
    }

    public void setShuffleColor(int color) {
        shuffleButton.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    public void setBackLargePlayerListener(View.OnClickListener listener) {
        findViewById(R.id.control_back).setOnClickListener(listener);
    }

    public void setCloseWindowListener(View.OnClickListener listener) {
        findViewById(R.id.control_close).setOnClickListener(listener);
    }

    public void setFullScreenListener(View.OnClickListener listener) {
        findViewById(R.id.control_full_screen).setOnClickListener(listener);
    }

    public void setLaunchAppListener(View.OnClickListener listener) {
        findViewById(R.id.control_launch_app).setOnClickListener(listener);
    }

    public void setPlayerOptionListener(View.OnClickListener listener) {
        findViewById(R.id.control_options).setOnClickListener(listener);
    }

    public void setSkipPreviousListener(View.OnClickListener listener) {
        findViewById(R.id.control_skip_previous).setOnClickListener(listener);
        // The service's mini skip buttons must exist before this call, as they are used with no
        // null check.
        PlayBackService.miniControlSkipPrevious.setOnClickListener(listener);
    }

    public void setSkipNextListener(View.OnClickListener listener) {
        findViewById(R.id.control_skip_next).setOnClickListener(listener);
        PlayBackService.miniControlSkipNext.setOnClickListener(listener);
    }

    public void setPlayQueueListener(View.OnClickListener listener) {
        // The repeat button carries this listener.
        repeatButton.setOnClickListener(listener);
    }

    public void setPlayShuffListener(View.OnClickListener listener) {
        // The shuffle button carries this listener.
        shuffleButton.setOnClickListener(listener);
    }

    public void setSaveEnergyListener(View.OnClickListener listener) {
        findViewById(R.id.control_save_energy).setOnClickListener(listener);
    }
}
