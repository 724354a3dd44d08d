/*
 * Runs as an accessibility service that catches the hardware volume keys, changes a stream's
 * volume itself, and shows a floating slider panel over other apps in place of the system volume
 * UI. onKeyEvent drives the flow: each key-down calls updateSliderSelection, which moves the
 * volume and picks the stream. It then either builds a new overlay through reloadPanelDuration and
 * showPanel, or resyncs the open one through bindSeekBars and starts a refreshPanel polling chain
 * while the key is held. Two handlers share state with the listeners. hideHandler runs
 * hideRunnable to animate the panel out and remove it. refreshHandler repeats refreshRunnable, and
 * both check userTouching. Settings come from MyApplication.preferences and are read again at each
 * panel build, so most preference changes apply the next time the panel appears.
 */
package com.draritro.androidpvolumeslider;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draritro.androidpvolumeslider.widget.VerticalSeekBar;

/**
 * The service answers only key events: onServiceConnected asks for key filtering, and the two
 * accessibility callbacks below are left empty.
 */
public class RockerService extends AccessibilityService {
    private NotificationManager notificationManager;
    /**
     * Auto-hide delay that counts from key release. initServices and reloadPanelDuration replace
     * the 3500 starting value with PanelDurationSeconds times 1000, so the default of 5 gives 5000
     * ms.
     */
    public int panelDurationMillis = 3500;
    private LayoutInflater inflater;
    private WindowManager windowManager;
    /**
     * Scratch flag for the row-visibility loop in showPanel. It only holds the result for the last
     * row handled.
     */
    private boolean itemVisible = true;
    /**
     * Built once in initServices. showPanel changes only its gravity before each addView.
     */
    private WindowManager.LayoutParams layoutParams;
    private AudioManager audioManager = null;
    /**
     * Horizontal bars, bound when seekbarTypeIndex is 1. They are reassigned on every build of
     * that layout type.
     */
    private SeekBar alarmBar = null;
    private SeekBar mediaBar = null;
    private SeekBar phoneBar = null;
    private SeekBar systemBar = null;
    private SeekBar callBar = null;
    private SeekBar notificationBar = null;
    private View overlayView;
    private CardView panelCard;
    private Drawable iconDrawable;
    private Bitmap iconBitmap;
    private TextView titleView;
    private ImageView expandButton;
    private ImageView ringIcon;
    private ImageView notificationIcon;
    private ImageView mediaIcon;
    private ImageView alarmIcon;
    private ImageView systemIcon;
    private ImageView voiceIcon;
    private Animation hideAnimation;
    private Animation showAnimation;
    private LinearLayout ringPanel;
    private LinearLayout mediaPanel;
    private LinearLayout alarmPanel;
    private LinearLayout systemPanel;
    private LinearLayout voicePanel;
    private LinearLayout notificationPanel;
    /**
     * Stream chosen by the latest updateSliderSelection, which sets it before its switch reads it.
     */
    private int changedStream;
    /**
     * Layout type read from seekbarTypeIndex: 0 inflates the vertical layout, 1 the horizontal
     * one. showPanel and bindSeekBars each read it again.
     */
    private int seekBarType;
    /**
     * Position in sliderNames and in the panel rows: 0 ring, 1 notification, 2 media, 3 alarm, 4
     * system, 5 voice call, plus 6 for stream 6. It sets the title in showPanel and picks the bar
     * that bindSeekBars updates.
     */
    private int selectedIndex;
    private String[] sliderNames;
    /**
     * True from a key DOWN until its UP. hideRunnable skips hiding and refreshRunnable keeps
     * polling only while it is true.
     */
    private boolean userTouching;
    /**
     * Set from the key code on every volume key event, before any volume change reads it.
     */
    private boolean increaseVolume;
    /**
     * Vertical bars, bound when seekbarTypeIndex is 0 and replaced on each build of that layout.
     */
    private VerticalSeekBar verticalAlarmBar = null;
    private VerticalSeekBar verticalMediaBar = null;
    private VerticalSeekBar verticalPhoneBar = null;
    private VerticalSeekBar verticalSystemBar = null;
    private VerticalSeekBar verticalCallBar = null;
    private VerticalSeekBar verticalNotificationBar = null;

    /**
     * Adjusts the volume and returns the stream whose level changed.
     */
    private int detectChangedStream(AudioManager audioManager) {
        // While music plays, one adjustment is made and media is reported straight away, skipping
        // the before-and-after probe below.
        if (audioManager.isMusicActive()) {
            if (increaseVolume)
                audioManager.adjustVolume(AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            else
                audioManager.adjustVolume(AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            return AudioManager.STREAM_MUSIC;
        }

        // A snapshot of every candidate stream is taken before adjusting. Comparing it with a
        // second snapshot reveals which stream adjustVolume actually moved, since adjustVolume
        // lets the system choose the stream.
        int vRP = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        int vCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        int vSys = audioManager
                .getStreamVolume(AudioManager.STREAM_SYSTEM);

        int vAla = audioManager
                .getStreamVolume(AudioManager.STREAM_ALARM);

        int vMed = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        int vNotification = audioManager
                .getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // stream 6 is the bluetooth SCO stream
        int vBt = 0;
        try {
            // If reading stream 6 throws, the value stays 0, and the same fallback on the
            // after-read keeps the two equal.
            vBt = audioManager.getStreamVolume(6);
        } catch (Exception e) {

        }

        // FLAG_REMOVE_SOUND_AND_VIBRATE suppresses the system's audible and haptic feedback for
        // each step here.
        if (increaseVolume)
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        else
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        int vRPAfter = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        int vCallAfter = audioManager
                .getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        int vSysAfter = audioManager
                .getStreamVolume(AudioManager.STREAM_SYSTEM);

        int vAlaAfter = audioManager
                .getStreamVolume(AudioManager.STREAM_ALARM);

        int vMedAfter = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        int vNotificationAfter = audioManager
                .getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        int vBtAfter = 0;
        try {
            vBtAfter = audioManager.getStreamVolume(6);
        } catch (Exception e) {

        }

        // The first stream that differs, in this fixed order, is returned: ring, voice call,
        // alarm, music, notification, stream 6, system. Example: ring goes from 5 to 6 while
        // system also changes; STREAM_RING is returned because it is checked first.
        if (vRP != vRPAfter)
            return AudioManager.STREAM_RING;

        if (vCall != vCallAfter)
            return AudioManager.STREAM_VOICE_CALL;

        if (vAla != vAlaAfter)
            return AudioManager.STREAM_ALARM;

        if (vMed != vMedAfter)
            return AudioManager.STREAM_MUSIC;

        if (vNotification != vNotificationAfter)
            return AudioManager.STREAM_NOTIFICATION;

        if (vBt != vBtAfter)
            return 6;

        if (vSys != vSysAfter)
            return AudioManager.STREAM_SYSTEM;



        // Reaching here means no stream moved, which happens when the chosen stream was already at
        // a limit, for example raising a stream at max. Stepping the other way moves it off the
        // limit, so the next snapshot can show which stream the system targets.
        if (!increaseVolume)
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        else
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // These reads come after the reverse step and before the re-applied step below, so they
        // hold the moved value.
        vRPAfter = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        vCallAfter = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        vSysAfter = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

        vAlaAfter = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        vMedAfter = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        vNotificationAfter = audioManager
                .getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        try {
            vBtAfter = audioManager.getStreamVolume(6);
        } catch (Exception e) {

        }
        /*
        * re-apply the requested adjustment
        * */
        if (increaseVolume)
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        else
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // The comparison uses the reverse-step snapshot, while the re-applied step returns the
        // stream to its limit. Example: ring is at max 7 and the raise does nothing; the lower
        // step gives 6 and the raise restores 7. Comparing 7 with 6 returns STREAM_RING, and the
        // volume ends unchanged at 7.
        if (vRP != vRPAfter)
            return AudioManager.STREAM_RING;

        if (vCall != vCallAfter)
            return AudioManager.STREAM_VOICE_CALL;

        if (vAla != vAlaAfter)
            return AudioManager.STREAM_ALARM;

        if (vMed != vMedAfter)
            return AudioManager.STREAM_MUSIC;

        if (vNotification != vNotificationAfter)
            return AudioManager.STREAM_NOTIFICATION;

        if (vBt != vBtAfter)
            return 6;

        if (vSys != vSysAfter)
            return AudioManager.STREAM_SYSTEM;
        // If nothing moved in either direction, ring is reported as the fallback.
        return AudioManager.STREAM_RING;
    }

    /**
     * Window and view events are not used. All behavior hangs off onKeyEvent.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent evt) {
    }

    /**
     * GONE, not INVISIBLE, so a hidden row takes no space and the panel shrinks to the shown rows.
     */
    private void setPanelVisible(LinearLayout layout, boolean isVisible) {
        layout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Range and level are set before the listener is attached, so this first setProgress does not
     * reach it. The listener ignores fromUser, so later programmatic setProgress calls from
     * syncSeekBar also run it.
     */
    private void initSeekBar(SeekBar bar, final int stream) {
        bar.setMax(audioManager.getStreamMaxVolume(stream));
        bar.setProgress(audioManager.getStreamVolume(stream));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // From N onward, a move to 0 without notification policy access only shows a
                // toast. The stream is not written and the hide timer is left as it was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && progress == 0 && !notificationManager.isNotificationPolicyAccessGranted()) {
                    Toast.makeText(getApplicationContext(),
                            RockerService.this.getString(R.string.txt_donotdisturbPermission), Toast.LENGTH_LONG).show();
                } else {
                    // A failed setStreamVolume is swallowed, and the slider keeps the position the
                    // user dragged it to.
                    try {
                        audioManager.setStreamVolume(stream, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                        );
                    } catch (Exception e) {

                    }
                    // Using a slider cancels the key-held polling and resets auto-hide to a fixed
                    // 3500 ms from now. This fixed value is not the panelDurationMillis used after
                    // key release.
                    hideHandler.removeCallbacks(hideRunnable);
                    if (refreshHandler != null) {
                        refreshHandler.removeCallbacks(refreshRunnable);
                    }
                    hideHandler.postDelayed(hideRunnable, 3500);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Max is set before progress so the new level falls inside the stream's range. A changed
     * progress goes through initSeekBar's listener, which writes the same level back and restarts
     * the hide timer.
     */
    private void syncSeekBar(SeekBar bar, int stream, boolean isIncrease) {
        audioManager.getStreamMaxVolume(stream);
        audioManager.getStreamVolume(stream);
        bar.setMax(audioManager.getStreamMaxVolume(stream));
        bar.setProgress(audioManager.getStreamVolume(stream));
    }

    /**
     * Same binding and listener rules as initSeekBar, plus an optional height override for the
     * vertical bar.
     */
    private void initVerticalSeekBar(VerticalSeekBar bar, final int stream) {
        bar.setMax(audioManager.getStreamMaxVolume(stream));
        bar.setProgress(audioManager.getStreamVolume(stream));
        // When the size was changed, the bar gets wrap_content width and a height of
        // sizeOfVerticalBar pixels (default 500). Otherwise the layout's own size stands.
        if (MyApplication.preferences.getBoolean("issizechanged", false)) {
            int size = MyApplication.preferences.getInt("sizeOfVerticalBar", 500);
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, size);
            bar.setLayoutParams(layoutparams);
        }
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rule as the horizontal listener: without policy access on N and later, 0
                // only raises a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && progress == 0 && !notificationManager.isNotificationPolicyAccessGranted()) {
                    Toast.makeText(getApplicationContext(),
                            RockerService.this.getString(R.string.txt_donotdisturbPermission), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        audioManager.setStreamVolume(stream, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                        );
                    } catch (Exception e) {

                    }
                    hideHandler.removeCallbacks(hideRunnable);
                    if (refreshHandler != null) {
                        refreshHandler.removeCallbacks(refreshRunnable);
                    }
                    hideHandler.postDelayed(hideRunnable, 3500);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Vertical counterpart of syncSeekBar. A progress change here also runs the listener set in
     * initVerticalSeekBar.
     */
    private void syncVerticalSeekBar(VerticalSeekBar bar, int stream, boolean isIncrease) {
        audioManager.getStreamMaxVolume(stream);
        audioManager.getStreamVolume(stream);
        bar.setMax(audioManager.getStreamMaxVolume(stream));
        bar.setProgress(audioManager.getStreamVolume(stream));
    }

    /**
     * initServices must run before any key arrives. It fills the inflater, window manager, window
     * layout params, slider names and duration that showPanel uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(
                AUDIO_SERVICE);
        initServices();
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Returning true consumes the key, so the system neither adjusts volume nor shows its own UI.
     * Returning false hands the key back to the system.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent ev) {
        int keyCode = ev.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        } else {
            // Keys other than volume up and down pass through untouched.
            return false;
        }
        // While the disable window set by DisableOnLongClickListener is open, volume keys go to
        // the system. Example: disabled at time T with the default 20000 ms, keys pass through
        // until T plus 20000.
        if (MyApplication.preferences.getLong("currentTimeStartForScreenshot", 0) + MyApplication.preferences.getInt("milisForScreenshot", 20000) > System.currentTimeMillis())
            return false;

        // Without overlay permission on M and later a toast is shown, but handling goes on and the
        // key is still consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            try {
                Toast.makeText(getApplicationContext(), RockerService.this.getString(R.string.txt_floatingPermission), Toast.LENGTH_LONG).show();
            } catch (Exception e) {

            }
        }
        increaseVolume = keyCode == KeyEvent.KEYCODE_VOLUME_UP;

        int action = ev.getAction();
        try {
            // On release, polling stops and the panel stays up for panelDurationMillis after the
            // last release.
            if (action == KeyEvent.ACTION_UP) {
                userTouching = false;
                hideHandler.removeCallbacks(hideRunnable);
                if (refreshHandler != null)
                    refreshHandler.removeCallbacks(refreshRunnable);
                hideHandler.postDelayed(hideRunnable, panelDurationMillis);
            } else if (action == KeyEvent.ACTION_DOWN) {
                // Runs on every DOWN, including key repeats. This call is what actually changes
                // the volume, before any bar is updated.
                updateSliderSelection();
                userTouching = true;
                // With a panel already shown, it is updated in place. The 3500 ms hide queued here
                // does nothing while userTouching is true, because hideRunnable checks it.
                if (overlayView != null) {
                    hideHandler.removeCallbacks(hideRunnable);
                    hideHandler.postDelayed(hideRunnable, 3500);

                    bindSeekBars();
                    // A key repeat replaces the polling queued by the previous DOWN, so only one
                    // chain runs.
                    refreshHandler.removeCallbacks(refreshRunnable);
                    // A new runnable is made on each DOWN with an open panel. hidePanel and the
                    // slider listeners cancel whichever instance the field holds at that moment.
                    refreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (userTouching)
                                refreshPanel();
                        }
                    };
                    // The first poll comes after 150 ms. refreshPanel then reposts every 200 ms
                    // until a poll finds userTouching false and stops the chain.
                    refreshHandler.postDelayed(refreshRunnable, 200 - 50);
                } else {
                    // No open panel: hidePanel clears leftover timers before a fresh panel is
                    // built. The first DOWN therefore starts no polling; only repeats on an open
                    // panel do.
                    hidePanel();
                    reloadPanelDuration();
                }
            }
        } catch (Exception e) {
        }
        // Every volume key that reaches here is consumed, even if building or updating the panel
        // threw.
        return true;
    }

    /**
     * Steps one named stream by one unit without using adjustVolume's choice of stream, clamped to
     * 0 and max. Example: with max 7 and level 7, a raise returns unchanged; at level 0, a lower
     * returns unchanged.
     */
    private void adjustStreamVolume(boolean isIncrease, int stream) {
        int max = audioManager.getStreamMaxVolume(stream);
        int current = audioManager.getStreamVolume(stream);
        if (isIncrease) {
            if (current >= max) return;
            try {
                audioManager.setStreamVolume(stream, current + 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                );
            } catch (Exception e) {

            }
        } else {
            if (current == 0)
                return;
            try {
                audioManager.setStreamVolume(stream, current - 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                );
            } catch (Exception e) {

            }
        }
    }

    /**
     * Removes the overlay only if it is attached. overlayView is set to null either way, also
     * when addView had failed, and onKeyEvent uses that null to decide whether to rebuild.
     * Calling this twice is harmless.
     */
    private void hidePanel() {
        if (overlayView != null && windowManager != null) {
            if (overlayView.getWindowToken() != null) {
                try {
                    windowManager.removeView(overlayView);
                } catch (Exception e) {

                }
            }
            overlayView = null;
        }
        // Timers are cleared even when no overlay existed, so an old hideRunnable or polling chain
        // cannot fire after hiding.
        try {
            if (hideHandler != null) {
                hideHandler.removeCallbacks(hideRunnable);
            }
            if (refreshHandler != null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Updates only the bar that selectedIndex names, in the layout type the preference gives now.
     * selectedIndex 6 matches no case, so nothing is synced for stream 6.
     */
    private void bindSeekBars() {
        seekBarType = MyApplication.preferences.getInt("seekbarTypeIndex", 0);
        switch (seekBarType) {
            case 0:
                switch (selectedIndex) {
                    case 0:
                        syncVerticalSeekBar(verticalPhoneBar, AudioManager.STREAM_RING, increaseVolume);
                        break;
                    case 1:
                        syncVerticalSeekBar(verticalNotificationBar, AudioManager.STREAM_NOTIFICATION, increaseVolume);
                        break;
                    case 2:
                        syncVerticalSeekBar(verticalMediaBar, AudioManager.STREAM_MUSIC, increaseVolume);
                        break;
                    case 3:
                        syncVerticalSeekBar(verticalAlarmBar, AudioManager.STREAM_ALARM, increaseVolume);
                        break;
                    case 4:
                        syncVerticalSeekBar(verticalSystemBar, AudioManager.STREAM_SYSTEM, increaseVolume);
                        break;
                    case 5:
                        syncVerticalSeekBar(verticalCallBar, AudioManager.STREAM_VOICE_CALL, increaseVolume);
                        break;
                }
                break;
            case 1:
                switch (selectedIndex) {
                    case 0:
                        syncSeekBar(phoneBar, AudioManager.STREAM_RING, increaseVolume);
                        break;
                    case 1:
                        syncSeekBar(notificationBar, AudioManager.STREAM_NOTIFICATION, increaseVolume);
                        break;
                    case 2:
                        syncSeekBar(mediaBar, AudioManager.STREAM_MUSIC, increaseVolume);
                        break;
                    case 3:
                        syncSeekBar(alarmBar, AudioManager.STREAM_ALARM, increaseVolume);
                        break;
                    case 4:
                        syncSeekBar(systemBar, AudioManager.STREAM_SYSTEM, increaseVolume);
                        break;
                    case 5:
                        syncSeekBar(callBar, AudioManager.STREAM_VOICE_CALL, increaseVolume);
                        break;
                }
                break;
        }
    }

    private void initServices() {
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Before O the TYPE_SYSTEM_ERROR window type is used, and from O on
        // TYPE_APPLICATION_OVERLAY. The flags show the panel over the lock screen, turn the screen
        // on and never take focus. Touches outside the window go to the app below and are reported
        // to this window as ACTION_OUTSIDE.
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? LayoutParams.TYPE_SYSTEM_ERROR : LayoutParams.TYPE_APPLICATION_OVERLAY,
                LayoutParams.FLAG_TURN_SCREEN_ON
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // The array order must match the selectedIndex numbering and the row switch in showPanel,
        // because both index into it.
        sliderNames = getApplicationContext().getResources().getStringArray(R.array.volumebar_array);
        // Preference is in seconds; for example 5 becomes 5000 ms.
        panelDurationMillis = MyApplication.preferences.getInt("PanelDurationSeconds", 5) * 1000;
    }

    /**
     * Each poll runs selection again, so holding a key keeps stepping the volume every 200 ms on
     * top of the key repeats, then resyncs the bar.
     */
    private void refreshPanel() {
        updateSliderSelection();
        bindSeekBars();
        if (refreshHandler != null && refreshRunnable != null)
            refreshHandler.postDelayed(refreshRunnable, 200);
    }

    /**
     * sliderIndex 0 lets the system choose the stream and detects it. Values 1 to 6 step a fixed
     * stream and map to selectedIndex one lower. Any other value changes nothing and keeps the
     * previous selectedIndex.
     */
    private void updateSliderSelection() {
        changedStream = 2;
        if (MyApplication.preferences.getInt("sliderIndex", 0) == 0) {
            changedStream = detectChangedStream(audioManager);
            // Maps the detected stream to its row position; an unknown stream leaves selectedIndex
            // as it was.
            switch (changedStream) {
                case AudioManager.STREAM_RING:
                    selectedIndex = 0;
                    break;
                case AudioManager.STREAM_VOICE_CALL:
                    selectedIndex = 5;
                    break;
                case AudioManager.STREAM_ALARM:
                    selectedIndex = 3;
                    break;
                case AudioManager.STREAM_NOTIFICATION:
                    selectedIndex = 1;
                    break;
                case AudioManager.STREAM_SYSTEM:
                    selectedIndex = 4;
                    break;
                case AudioManager.STREAM_MUSIC:
                    selectedIndex = 2;
                    break;
                // bluetooth SCO stream
                case 6:
                    selectedIndex = 6;
                    break;
            }
        } else {
            // Reached only when the stored value is nonzero, so the default of 1 here is never
            // used.
            switch (MyApplication.preferences.getInt("sliderIndex", 1)) {
                case 1:
                    adjustStreamVolume(increaseVolume, AudioManager.STREAM_RING);
                    selectedIndex = 0;
                    break;
                case 2:
                    adjustStreamVolume(increaseVolume, AudioManager.STREAM_NOTIFICATION);
                    selectedIndex = 1;
                    break;
                case 3:
                    adjustStreamVolume(increaseVolume, AudioManager.STREAM_MUSIC);
                    selectedIndex = 2;
                    break;
                case 4:
                    adjustStreamVolume(increaseVolume, AudioManager.STREAM_ALARM);
                    selectedIndex = 3;
                    break;
                case 5:
                    adjustStreamVolume(increaseVolume, AudioManager.STREAM_SYSTEM);
                    selectedIndex = 4;
                    break;
                case 6:
                    adjustStreamVolume(increaseVolume, AudioManager.STREAM_VOICE_CALL);
                    selectedIndex = 5;
                    break;
            }
        }
    }

    /**
     * Reads the duration again so a changed PanelDurationSeconds applies to the panel about to be
     * built.
     */
    private void reloadPanelDuration() {
        panelDurationMillis = MyApplication.preferences.getInt("PanelDurationSeconds", 5) * 1000;
        showPanel();
    }


    /**
     * Builds a fresh overlay on every call. It inflates the layout for the current type, binds all
     * six bars to their streams, wires listeners, colors, position and row visibility, then
     * attaches the overlay and animates it in. Any exception ends the build silently, but
     * hideRunnable is still recreated and posted afterwards.
     */
    public void showPanel() {
        try {
            seekBarType = MyApplication.preferences.getInt("seekbarTypeIndex", 0);
            switch (seekBarType) {
                case 0:
                    overlayView = inflater.inflate(R.layout.float_vertical_main, null);
                    verticalAlarmBar = overlayView
                            .findViewById(R.id.seekBarAlarm);
                    verticalMediaBar = overlayView
                            .findViewById(R.id.seekBarMedia);
                    verticalPhoneBar = overlayView
                            .findViewById(R.id.seekBarPhone);
                    verticalSystemBar = overlayView
                            .findViewById(R.id.seekBarSystem);
                    verticalCallBar = overlayView
                            .findViewById(R.id.seekBarCall);
                    verticalNotificationBar = overlayView
                            .findViewById(R.id.seekBarNotification);

                    initVerticalSeekBar(verticalAlarmBar, AudioManager.STREAM_ALARM);
                    initVerticalSeekBar(verticalMediaBar, AudioManager.STREAM_MUSIC);
                    initVerticalSeekBar(verticalPhoneBar, AudioManager.STREAM_RING);
                    initVerticalSeekBar(verticalSystemBar, AudioManager.STREAM_SYSTEM);
                    initVerticalSeekBar(verticalCallBar, AudioManager.STREAM_VOICE_CALL);
                    initVerticalSeekBar(verticalNotificationBar, AudioManager.STREAM_NOTIFICATION);
                    break;
                case 1:
                    overlayView = inflater.inflate(R.layout.float_main, null);
                    alarmBar = overlayView.findViewById(R.id.seekBarAlarm);
                    mediaBar = overlayView.findViewById(R.id.seekBarMedia);
                    phoneBar = overlayView.findViewById(R.id.seekBarPhone);
                    systemBar = overlayView.findViewById(R.id.seekBarSystem);
                    callBar = overlayView.findViewById(R.id.seekBarCall);
                    notificationBar = overlayView.findViewById(R.id.seekBarNotification);

                    // alarm
                    initSeekBar(alarmBar, AudioManager.STREAM_ALARM);
                    // music or media
                    initSeekBar(mediaBar, AudioManager.STREAM_MUSIC);
                    // phone ringtone
                    initSeekBar(phoneBar, AudioManager.STREAM_RING);
                    // system sound
                    initSeekBar(systemBar, AudioManager.STREAM_SYSTEM);
                    // call
                    initSeekBar(callBar, AudioManager.STREAM_VOICE_CALL);
                    // notification
                    initSeekBar(notificationBar, AudioManager.STREAM_NOTIFICATION);
                    break;
            }


            // The listener sits on the root, so v is overlayView itself. Touches no child
            // consumes, including outside touches reported through FLAG_WATCH_OUTSIDE_TOUCH, close
            // the panel when isCloseOnTap is true. Returning false leaves the event unconsumed.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() != R.id.viewTop && v.getId() != R.id.imgExpand) {
                        if (MyApplication.preferences.getBoolean("isCloseOnTap", true)) {
                            hidePanelAnimation();
                            // Waits 230 ms, the 180 ms hide animation plus 50, before removing the
                            // window. When animations are off, this delayed call is the only
                            // removal.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hidePanel();
                                }
                            }, 180 + 50);
                        }
                    }
                    return false;
                }
            });
            panelCard = overlayView.findViewById(R.id.viewTop);

            // The empty click listener makes the card consume taps, so a tap on the card does not
            // reach the root's close-on-touch listener.
            panelCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            panelCard.setCardBackgroundColor(MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(getApplicationContext(), R.color.colorWhite)));
            // transparency is a percentage; 80 gives alpha 0.8, and the default 100 gives fully
            // opaque.
            panelCard.setAlpha((float) MyApplication.preferences.getInt("transparency", 100) / 100);

            expandButton = overlayView.findViewById(R.id.imgExpand);
            expandButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Asks ServiceCallReceiver to show every slider, then removes this panel at
                    // once without the hide animation.
                    Intent serviceIntent = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
                    serviceIntent.setAction("action_floating_panel");
                    serviceIntent.putExtra("args_control_id", 0);
                    serviceIntent.putExtra("action_show_all", true);
                    sendBroadcast(serviceIntent);

                    hidePanel();
                }
            });

            ringIcon = overlayView.findViewById(R.id.imgRing);
            // Each stream icon closes the panel on tap; tapping an icon changes no volume.
            ringIcon.setOnClickListener(new CloseOnClickListener());

            notificationIcon = overlayView
                    .findViewById(R.id.imgNotification);
            notificationIcon.setOnClickListener(new CloseOnClickListener());

            mediaIcon = overlayView
                    .findViewById(R.id.imgMedia);
            mediaIcon.setOnClickListener(new CloseOnClickListener());

            alarmIcon = overlayView
                    .findViewById(R.id.imgAlarm);
            alarmIcon.setOnClickListener(new CloseOnClickListener());
            systemIcon = overlayView
                    .findViewById(R.id.imgSystem);
            systemIcon.setOnClickListener(new CloseOnClickListener());
            voiceIcon = overlayView
                    .findViewById(R.id.imgInCallVoice);
            voiceIcon.setOnClickListener(new CloseOnClickListener());

            // With long-press enabled, holding any stream icon starts the temporary disable
            // window.
            if (MyApplication.preferences.getBoolean("isLongClickEnable", true)) {
                ringIcon.setOnLongClickListener(new DisableOnLongClickListener());
                notificationIcon.setOnLongClickListener(new DisableOnLongClickListener());
                mediaIcon.setOnLongClickListener(new DisableOnLongClickListener());
                alarmIcon.setOnLongClickListener(new DisableOnLongClickListener());
                systemIcon.setOnLongClickListener(new DisableOnLongClickListener());
                voiceIcon.setOnLongClickListener(new DisableOnLongClickListener());
            }

            ringPanel = overlayView.findViewById(R.id.viewRing);
            mediaPanel = overlayView.findViewById(R.id.viewMedia);
            alarmPanel = overlayView.findViewById(R.id.viewAlarm);
            systemPanel = overlayView.findViewById(R.id.viewSystem);
            voicePanel = overlayView.findViewById(R.id.viewVoice);
            notificationPanel = overlayView.findViewById(R.id.viewNotification);
            titleView = overlayView.findViewById(R.id.txtTitle);
            // One preference color tints the title and every icon, so they stay matched.
            int color = MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(MyApplication.appContext, R.color.colorGrayLight));
            titleView.setTextColor(color);

            //change the icon colors

            iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_ring);
            // Each icon drawable is turned into a bitmap, tinted with the panel color, and
            // replaces the image from the layout.
            iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
            iconBitmap = AppUtils.tintBitmap(iconBitmap, color);
            ringIcon.setImageBitmap(iconBitmap);

            // The expand icon matches the layout's orientation: vertical for type 0, horizontal
            // for type 1.
            switch (seekBarType) {
                case 0:
                    iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_expand);
                    iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
                    iconBitmap = AppUtils.tintBitmap(iconBitmap, color);
                    expandButton.setImageBitmap(iconBitmap);
                    break;
                case 1:
                    iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_expand_horizontal);
                    iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
                    iconBitmap = AppUtils.tintBitmap(iconBitmap, color);
                    expandButton.setImageBitmap(iconBitmap);
                    break;
            }

            iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_notification);
            iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
            iconBitmap = AppUtils.tintBitmap(iconBitmap, color);
            notificationIcon.setImageBitmap(iconBitmap);


            iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_media);
            iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
            iconBitmap = AppUtils.tintBitmap(iconBitmap, color);
            mediaIcon.setImageBitmap(iconBitmap);

            iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_alarm);
            iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
            iconBitmap = AppUtils.tintBitmap(iconBitmap, color);
            alarmIcon.setImageBitmap(iconBitmap);

            iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_system);
            iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
            iconBitmap = AppUtils.tintBitmap(iconBitmap, color);
            systemIcon.setImageBitmap(iconBitmap);

            iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_incallvoice);
            iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
            iconBitmap = AppUtils.tintBitmap(iconBitmap, color);
            voiceIcon.setImageBitmap(iconBitmap);

            iconDrawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_bluetooth);
            iconBitmap = AppUtils.drawableToBitmap(iconDrawable);
            iconBitmap = AppUtils.tintBitmap(iconBitmap, color);

            // Nine anchors, default 2 (right edge, centered vertically). The same index picks the
            // slide direction in showPanelAnimation and hidePanelAnimation.
            switch (MyApplication.preferences.getInt("sliderPositionIndex", 2)) {
                case 0:
                    layoutParams.gravity = Gravity.CENTER;
                    break;
                case 1:
                    layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    break;
                case 2:
                    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    break;
                case 3:
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    break;
                case 4:
                    layoutParams.gravity = Gravity.CENTER | Gravity.TOP;
                    break;
                case 5:
                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    break;
                case 6:
                    layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    break;
                case 7:
                    layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
                    break;
                case 8:
                    layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    break;
            }
            // The title names the row from the latest selection, so it follows the stream the key
            // just changed.
            titleView.setText(sliderNames[selectedIndex]);

            // SelectedItems holds the names of rows to show, or ALL. The default is the current
            // title, which leaves only that stream's row visible when the preference was never
            // saved.
            String selected = MyApplication.preferences.getString("SelectedItems", sliderNames[selectedIndex]);
            for (int i = 0; i < sliderNames.length; i++) {
                // ALL leaves every row as inflated.
                if ("ALL".equals(selected)) {
                } else {
                    // Rows are matched with contains on the stored string, so any name appearing
                    // anywhere inside it counts as selected.
                    if (!selected.contains(sliderNames[i])) {
                        itemVisible = false;
                    } else {
                        itemVisible = true;
                    }
                    LinearLayout memberLayout = null;
                    switch (i) {
                        case 0:
                            memberLayout = ringPanel;
                            break;
                        case 1:
                            memberLayout = notificationPanel;
                            break;
                        case 2:
                            memberLayout = mediaPanel;
                            break;
                        case 3:
                            memberLayout = alarmPanel;
                            break;
                        case 4:
                            memberLayout = systemPanel;
                            break;
                        case 5:
                            memberLayout = voicePanel;
                            break;
                    }
                    // Positions past 5 have no row and are skipped.
                    if (memberLayout == null) continue;
                    setPanelVisible(memberLayout, itemVisible);
                }
            }
            if (panelCard != null)
                panelCard.setVisibility(View.VISIBLE);
            // Attaches with the gravity just chosen; the animation runs only after the window
            // exists.
            windowManager.addView(overlayView, layoutParams);
            showPanelAnimation();
        } catch (Exception e) {

        }
        // Animates out only when the key is no longer held. It then removes the window 230 ms
        // later under the same check, so a press during the animation keeps the window.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (!userTouching)
                    hidePanelAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!userTouching) {
                            hidePanel();
                        }
                    }
                }, 50 + 180);
            }
        };
        // Starts the first countdown; a later key UP or slider move replaces it with a fresh one.
        hideHandler.postDelayed(hideRunnable, panelDurationMillis);

    }

    /**
     * Resets earlier animations and clears the card's animation, then plays a 180 ms entrance
     * picked by anchor. Anchors 0 and 4 fade in, left anchors slide in from the left, right
     * anchors from the right, and 7 slides in from the bottom.
     */
    private void showPanelAnimation() {
        if (MyApplication.preferences.getBoolean("animateOnPanel", true)) {
            if (showAnimation != null)
                showAnimation.reset();
            if (hideAnimation != null)
                hideAnimation.reset();
            panelCard.setAnimation(null);
            showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_in);
            switch (MyApplication.preferences.getInt("sliderPositionIndex", 2)) {
                // center
                case 0:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                    break;
                // left side
                case 1:
                case 3:
                case 6:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
                    break;
                // right side
                case 2:
                case 5:
                case 8:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in);
                    break;
                // bottom
                case 7:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_in);
                    break;
                // top center
                case 4:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                    break;
            }
            // 180 ms matches the hide animation, which the 230 ms removal delays elsewhere assume.
            showAnimation.setDuration(180);
            panelCard.setAnimation(showAnimation);
            panelCard.startAnimation(showAnimation);
        }
    }

    /**
     * With animateOnPanel off nothing happens here, and removal is left to the delayed hidePanel
     * that callers post. Anchors map to exit directions the same way as the entrance.
     */
    private void hidePanelAnimation() {
        if (MyApplication.preferences.getBoolean("animateOnPanel", true)) {
            if (showAnimation != null)
                showAnimation.reset();
            if (hideAnimation != null)
                hideAnimation.reset();
            panelCard.setAnimation(null);
            hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_out);
            switch (MyApplication.preferences.getInt("sliderPositionIndex", 2)) {
                // center
                case 0:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                    break;
                // left side
                case 1:
                case 3:
                case 6:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out);
                    break;
                // right side
                case 2:
                case 5:
                case 8:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
                    break;
                // bottom
                case 7:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_out);
                    break;
                // top center
                case 4:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                    break;
            }
            hideAnimation.setDuration(180);
            panelCard.startAnimation(hideAnimation);
            // When the animation ends, the card is hidden and the window removed. This can run
            // alongside the caller's delayed hidePanel, and a second call to hidePanel has no
            // further effect.
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (panelCard != null) {
                        panelCard.setVisibility(View.GONE);
                        panelCard.clearAnimation();
                    }
                    hidePanel();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    Runnable hideRunnable;
    /**
     * Created during field setup, so both handlers post to the looper of the thread that
     * constructs the service.
     */
    Handler hideHandler = new Handler();
    Runnable refreshRunnable;
    Handler refreshHandler = new Handler();

    /**
     * Closes the panel on an icon tap when isCloseOnTap is true, with the same animate-then-remove
     * timing as the root touch listener.
     */
    public class CloseOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (MyApplication.preferences.getBoolean("isCloseOnTap", true)) {
                hidePanelAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hidePanel();
                    }
                }, 180 + 50);
            }
        }
    }

    /**
     * Saves the current time as the start of the disable window that onKeyEvent checks, then
     * closes the panel.
     */
    public class DisableOnLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {

            // Integer seconds for the toast: the default 20000 ms shows 20, and 2500 ms would show
            // 2.
            int duration = MyApplication.preferences.getInt("milisForScreenshot", 20000) / 1000;
            String toastText = "P Volume Slider disabled for " + duration + " seconds..";
            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
            // commit writes synchronously, so the very next key event already sees the new start
            // time.
            MyApplication.preferences.edit().putLong("currentTimeStartForScreenshot", System.currentTimeMillis()).commit();
            hidePanelAnimation();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hidePanel();
                }
            }, 180 + 50);
            // Returning false leaves the long press unconsumed, so on release the icon's click
            // listener can also run.
            return false;
        }

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(serviceInfo);
    }
}
