/*
 * Runs a floating volume panel as a started service: each start command inflates a panel of seek
 * bars bound to six audio streams and adds it as an overlay window through WindowManager.
 * onStartCommand handles the close-notification action and the overlay permission, removes any
 * earlier panel, picks the display time, then calls showPanel, which builds a single-control panel
 * or hands off to showAllPanel. Both builders fill the same view, audio and window fields and end
 * in playShowAnimation. A handler-posted hideRunnable plays playHideAnimation and stops the
 * service 250 ms later; moving a seek bar re-arms it, and onDestroy removes the window.
 */
package com.draritro.androidpvolumeslider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draritro.androidpvolumeslider.widget.VerticalSeekBar;

/**
 * A started, unbound service whose view, audio and window fields are overwritten by each panel
 * build, so they always refer to the panel most recently built.
 */
public class floatingSliderService extends Service {

    /**
     * Row containers, one per stream; the builders switch them to GONE or VISIBLE from a stored
     * selection string through setLayoutVisible.
     */
    private LinearLayout ringLayout, mediaLayout, alarmLayout, systemLayout, voiceLayout, notificationLayout;
    private WindowManager windowManager;
    /**
     * Root of the inflated overlay; added to the window at the end of a build, removed again on a
     * repeat start and in onDestroy.
     */
    private View panelView;
    /**
     * Created in onStartCommand after showPanel returns; posted for panelDuration and reposted by
     * every seek bar change, and it reads the field at call time, so listeners built earlier see
     * the new runnable.
     */
    Runnable hideRunnable;
    private TextView titleText;
    private ImageView expandButton;
    /**
     * Kept in fields so the next show or hide can cancel whichever animation is still running
     * before starting its own.
     */
    private Animation hideAnimation, showAnimation;
    /**
     * The card with id viewTop; it receives the background colour, alpha and both animations, and
     * the hide animation turns it GONE.
     */
    private CardView panelCard;
    /**
     * Assigned in onStartCommand before showPanel runs, and read by the seek bar listeners to
     * check Do Not Disturb access when a bar reaches 0.
     */
    private NotificationManager notificationManager;
    private ImageView ringIcon, notificationIcon, mediaIcon, alarmIcon, systemIcon, voiceIcon;

    /**
     * Used when seekbarTypeIndex is 0; the horizontal SeekBar fields below are used when it is 1.
     * A build fills only one of the two sets.
     */
    private VerticalSeekBar verticalAlarmBar = null, verticalMediaBar = null, verticalPhoneBar = null, verticalSystemBar = null, verticalCallBar = null, verticalNotificationBar = null;

    /**
     * Fetched at the start of each build, before initSeekBar or initVerticalSeekBar reads the
     * stream range and volume from it.
     */
    private AudioManager audioManager = null;

    private SeekBar alarmSeekBar = null, mediaSeekBar = null, phoneSeekBar = null, systemSeekBar = null, callSeekBar = null, notificationSeekBar = null;

    /**
     * Time in ms before the panel hides itself; onStartCommand replaces the 3500 default on every
     * start with 2000 for a preview or PanelDurationSeconds times 1000, e.g. 5 gives 5000.
     */
    public int panelDuration = 3500;
    /**
     * Created with the looper of the thread that builds the service, which for a service is the
     * main thread, so posted runnables can touch the views.
     */
    Handler handler = new Handler();

    /**
     * Does nothing when animateOnPanel is false, so the panel just appears. Otherwise it cancels
     * both stored animations and clears the card's animation, so a hide still running cannot turn
     * the fresh card GONE.
     */
    private void playShowAnimation() {
        if (MyApplication.preferences.getBoolean("animateOnPanel", true)) {
            if (showAnimation != null) {
                showAnimation.cancel();
            }
            if (hideAnimation != null) {
                hideAnimation.cancel();
            }
            panelCard.setAnimation(null);
            // bottom_in stays only for an index outside 0 to 8; index 7 loads the same resource
            // again in the switch.
            showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_in);
            // The entry direction follows the gravity table in the builders: 0 (centre) and 4 (top
            // centre) fade, 1, 3 and 6 (left edge) slide from the left, 2, 5 and 8 (right edge)
            // from the right, 7 (bottom centre) from the bottom. The default 2, centre right,
            // gives right_in.
            switch (MyApplication.preferences.getInt("sliderPositionIndex", 2)) {
                case 0:
                case 4:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                    break;
                case 1:
                case 3:
                case 6:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
                    break;
                case 2:
                case 5:
                case 8:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in);
                    break;
                case 7:
                    showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_in);
                    break;
            }
            // The duration is fixed at 200 ms whatever the resource says; the hide path waits 250
            // ms before stopSelf, which is longer than this.
            showAnimation.setDuration(200);
            panelCard.startAnimation(showAnimation);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden row takes no space and the wrap_content window
     * shrinks around the rows left.
     */
    private void setLayoutVisible(LinearLayout layout, boolean isProgressIconVisible) {
        layout.setVisibility(isProgressIconVisible ? View.VISIBLE : View.GONE);
    }


    /**
     * Sets the bar's range to 0 to the stream's maximum and shows the current volume. Both are set
     * before the listener is attached, so this first setProgress writes no volume and does not
     * touch the hide timer.
     */
    private void initSeekBar(SeekBar seekBar, final int streamType) {

        seekBar.setMax(audioManager.getStreamMaxVolume(streamType));
        seekBar.setProgress(audioManager.getStreamVolume(streamType));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // From Android N, without notification policy access, a move to 0 only shows the
                // toast: the stream volume stays, the hide timer is not re-armed, and the bar
                // itself keeps showing 0.
                if (progress == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_donotdisturbPermission), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    try {
                        // FLAG_REMOVE_SOUND_AND_VIBRATE asks AudioManager to drop queued or
                        // playing volume-change sounds and vibrations. Any exception from the call
                        // is swallowed, so a refused change leaves the stream as it was and the
                        // panel open.
                        audioManager.setStreamVolume(streamType, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    } catch (Exception ex) {
                    }
                }

                // Every change, by touch or by code, cancels the pending hide and posts it again
                // 3500 ms out, so the panel stays up while the user drags; this delay is fixed and
                // does not read panelDuration.
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 3500);
            }
        });
    }

    /**
     * Same binding as initSeekBar for the vertical widget, plus an optional fixed height. The
     * range and progress are again set before the listener, so they cause no volume write.
     */
    private void initVerticalSeekBar(VerticalSeekBar verticalSeekBar, final int streamType) {
        verticalSeekBar.setMax(audioManager.getStreamMaxVolume(streamType));
        verticalSeekBar.setProgress(audioManager.getStreamVolume(streamType));

        // When issizechanged is true, the bar gets new LayoutParams with wrap_content width and a
        // height of sizeOfVerticalBar pixels, 500 if unset; these replace the params from the
        // layout XML.
        boolean isCustomHeight = MyApplication.preferences.getBoolean("issizechanged", false);

        if (isCustomHeight) {
            int verticalHeight = MyApplication.preferences.getInt("sizeOfVerticalBar", 500);
            verticalSeekBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, verticalHeight));
        }

        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // As in the horizontal bar: from Android N, without notification policy access,
                // a move to 0 only shows the toast and leaves the stream unchanged.
                if (progress == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_donotdisturbPermission), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    try {
                        // As above, any exception is swallowed and the stream keeps its old
                        // volume.
                        audioManager.setStreamVolume(streamType, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    } catch (Exception ex) {
                    }
                }

                // Re-arms the hide at a fixed 3500 ms, matching the horizontal bars.
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 3500);
            }
        });
    }

    /**
     * Does nothing when animateOnPanel is false; the card then stays visible until stopSelf leads
     * to onDestroy removing the window. Otherwise it cancels both animations before starting the
     * exit animation.
     */
    private void playHideAnimation() {
        if (MyApplication.preferences.getBoolean("animateOnPanel", true)) {
            if (showAnimation != null) {
                showAnimation.cancel();
            }
            if (hideAnimation != null) {
                hideAnimation.cancel();
            }
            panelCard.setAnimation(null);
            hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_out);
            // Same index table as playShowAnimation, with exits instead of entries; e.g. index 6,
            // bottom left, gives left_out, and index 4 gives fade_out.
            switch (MyApplication.preferences.getInt("sliderPositionIndex", 2)) {
                case 0:
                case 4:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                    break;
                case 1:
                case 3:
                case 6:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out);
                    break;
                case 2:
                case 5:
                case 8:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
                    break;
                case 7:
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_out);
                    break;
            }
            // 200 ms, so the card is gone before the 250 ms delayed stopSelf in the callers
            // removes the window.
            hideAnimation.setDuration(200);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reads the field at the end of the animation, so it hides whatever card the
                    // field holds at that moment.
                    if (panelCard != null) {
                        panelCard.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            panelCard.startAnimation(hideAnimation);
        }
    }

    /**
     * Routes to showAllPanel when the extras carry action_show_all true; otherwise builds a panel
     * titled by args_control_id. Any exception thrown during the build is swallowed, and if it
     * comes before addView no window appears.
     */
    public void showPanel(Context context, Intent intent) {


        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("action_show_all", false)) {
            showAllPanel(context, intent);
        } else {

            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                // Indexes volumebar_array for the title and the default row selection; without
                // extras it stays 0, the first entry.
                int controlId = 0;
                if (intent.getExtras() != null) {
                    controlId = intent.getExtras().getInt("args_control_id", 0);
                }

                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // The overlay uses TYPE_SYSTEM_ERROR below Android O and TYPE_APPLICATION_OVERLAY
                // from O on. NOT_FOCUSABLE leaves key input with the app underneath,
                // NOT_TOUCH_MODAL passes touches outside the window through, WATCH_OUTSIDE_TOUCH
                // still reports them as ACTION_OUTSIDE, and the lock flags let it show over the
                // lock screen.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.TRANSLUCENT);

                // 1 selects the horizontal layout and 0 the vertical one; any other value matches
                // neither case and inflates nothing here.
                int seekbarTypeIndex = MyApplication.preferences.getInt("seekbarTypeIndex", 0);

                switch (seekbarTypeIndex) {
                    case 1:

                        panelView = inflater.inflate(R.layout.float_main, null);

                        alarmSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarAlarm);
                        mediaSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarMedia);
                        phoneSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarPhone);
                        systemSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarSystem);
                        callSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarCall);
                        notificationSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarNotification);

                        // Bar to stream mapping: the phone bar drives STREAM_RING and the call bar
                        // STREAM_VOICE_CALL; the others match their names.
                        initSeekBar(alarmSeekBar, AudioManager.STREAM_ALARM);
                        initSeekBar(mediaSeekBar, AudioManager.STREAM_MUSIC);
                        initSeekBar(phoneSeekBar, AudioManager.STREAM_RING);
                        initSeekBar(systemSeekBar, AudioManager.STREAM_SYSTEM);
                        initSeekBar(callSeekBar, AudioManager.STREAM_VOICE_CALL);
                        initSeekBar(notificationSeekBar, AudioManager.STREAM_NOTIFICATION);

                        break;
                    case 0:

                        panelView = inflater.inflate(R.layout.float_vertical_main, null);

                        verticalAlarmBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarAlarm);
                        verticalMediaBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarMedia);
                        verticalPhoneBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarPhone);
                        verticalSystemBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarSystem);
                        verticalCallBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarCall);
                        verticalNotificationBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarNotification);

                        initVerticalSeekBar(verticalAlarmBar, AudioManager.STREAM_ALARM);
                        initVerticalSeekBar(verticalMediaBar, AudioManager.STREAM_MUSIC);
                        initVerticalSeekBar(verticalPhoneBar, AudioManager.STREAM_RING);
                        initVerticalSeekBar(verticalSystemBar, AudioManager.STREAM_SYSTEM);
                        initVerticalSeekBar(verticalCallBar, AudioManager.STREAM_VOICE_CALL);
                        initVerticalSeekBar(verticalNotificationBar, AudioManager.STREAM_NOTIFICATION);

                        break;
                }

                // A touch that reaches the root's listener, including an ACTION_OUTSIDE tap
                // elsewhere on screen, closes the panel when isCloseOnTap is true (the default)
                // and the root's id is neither viewTop nor imgExpand. Returning false lets the
                // event go on being handled.
                panelView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {

                        if (v.getId() != R.id.viewTop && v.getId() != R.id.imgExpand) {
                            if (MyApplication.preferences.getBoolean("isCloseOnTap", true)) {
                                playHideAnimation();

                                // A fresh Handler, not the handler field, carries this 250 ms
                                // delayed stop, so onDestroy's removeCallbacks does not cancel it.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopSelf();
                                    }
                                }, 250);
                            }
                        }
                        return false;
                    }
                });

                // Background comes from backColorPanel, falling back to colorWhite.
                panelCard = panelView.findViewById(R.id.viewTop);
                panelCard.setCardBackgroundColor(MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(getApplicationContext(), R.color.colorWhite)));
                // The empty listener makes the card clickable, and a clickable view consumes its
                // own touches, so taps on the card do not reach the root listener that closes the
                // panel.
                panelCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                //set Panel Transparency
                panelCard.setAlpha(MyApplication.preferences.getInt("transparency", 100) / 100f);

                expandButton = panelView.findViewById(R.id.imgExpand);
                // Sends action_floating_panel to ServiceCallReceiver with action_show_all true,
                // the extra showPanel checks to route to showAllPanel, then stops this service.
                expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent serviceIntent = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
                        serviceIntent.setAction("action_floating_panel");
                        serviceIntent.putExtra("args_control_id", 0);
                        serviceIntent.putExtra("action_show_all", true);
                        sendBroadcast(serviceIntent);
                        stopSelf();
                    }
                });

                // Each stream icon gets ClickToDismissListener, so tapping an icon closes the
                // panel under the same isCloseOnTap setting.
                ringIcon = (ImageView) panelView.findViewById(R.id.imgRing);
                ringIcon.setOnClickListener(new ClickToDismissListener());
                notificationIcon = (ImageView) panelView.findViewById(R.id.imgNotification);
                notificationIcon.setOnClickListener(new ClickToDismissListener());
                mediaIcon = (ImageView) panelView.findViewById(R.id.imgMedia);
                mediaIcon.setOnClickListener(new ClickToDismissListener());
                alarmIcon = (ImageView) panelView.findViewById(R.id.imgAlarm);
                alarmIcon.setOnClickListener(new ClickToDismissListener());
                systemIcon = (ImageView) panelView.findViewById(R.id.imgSystem);
                systemIcon.setOnClickListener(new ClickToDismissListener());
                voiceIcon = (ImageView) panelView.findViewById(R.id.imgInCallVoice);
                voiceIcon.setOnClickListener(new ClickToDismissListener());

                ringLayout = (LinearLayout) panelView.findViewById(R.id.viewRing);
                mediaLayout = (LinearLayout) panelView.findViewById(R.id.viewMedia);
                alarmLayout = (LinearLayout) panelView.findViewById(R.id.viewAlarm);
                systemLayout = (LinearLayout) panelView.findViewById(R.id.viewSystem);
                voiceLayout = (LinearLayout) panelView.findViewById(R.id.viewVoice);
                notificationLayout = (LinearLayout) panelView.findViewById(R.id.viewNotification);

                titleText = (TextView) panelView.findViewById(R.id.txtTitle);


                Bitmap bitmap;
                // iconColor, default colorGrayLight, tints the title text and each icon; every
                // icon is turned into a bitmap by AppUtils.drawableToBitmap and tinted by
                // AppUtils.tintBitmap.
                int iconColor = MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(MyApplication.appContext, R.color.colorGrayLight));
                titleText.setTextColor(iconColor);

                bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_ring)), iconColor);
                ringIcon.setImageBitmap(bitmap);

                // The expand icon matches the orientation: horizontal layout uses
                // icn_expand_horizontal, vertical uses icn_expand.
                switch (seekbarTypeIndex) {
                    case 1:
                        bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_expand_horizontal)), iconColor);
                        expandButton.setImageBitmap(bitmap);
                        break;
                    case 0:
                        bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_expand)), iconColor);
                        expandButton.setImageBitmap(bitmap);
                        break;
                }

                bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_notification)), iconColor);
                notificationIcon.setImageBitmap(bitmap);

                bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_media)), iconColor);
                mediaIcon.setImageBitmap(bitmap);

                bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_alarm)), iconColor);
                alarmIcon.setImageBitmap(bitmap);

                bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_system)), iconColor);
                systemIcon.setImageBitmap(bitmap);

                bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_incallvoice)), iconColor);
                voiceIcon.setImageBitmap(bitmap);

                // Position index to screen gravity: 0 centre, 1 centre left, 2 centre right, 3 top
                // left, 4 top centre, 5 top right, 6 bottom left, 7 bottom centre, 8 bottom right.
                // The default 2 places the panel on the right edge, halfway down; other values
                // keep the params' default gravity.
                switch (MyApplication.preferences.getInt("sliderPositionIndex", 2)) {
                    case 0:
                        params.gravity = Gravity.CENTER;
                        break;
                    case 1:
                        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                        break;
                    case 2:
                        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                        break;
                    case 3:
                        params.gravity = Gravity.LEFT | Gravity.TOP;
                        break;
                    case 4:
                        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        break;
                    case 5:
                        params.gravity = Gravity.RIGHT | Gravity.TOP;
                        break;
                    case 6:
                        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                        break;
                    case 7:
                        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        break;
                    case 8:
                        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                        break;
                }

                // A controlId beyond the array's last index throws here, the exception is
                // swallowed, and no window is added.
                String[] volumeItems = getApplicationContext().getResources().getStringArray(R.array.volumebar_array);
                titleText.setText(volumeItems[controlId]);

                // SelectedItems defaults to the current control's name, so only that row shows
                // unless a selection is stored. With a value other than ALL, row i is visible
                // exactly when the value contains volumeItems[i] as a substring, rows ordered
                // ring, notification, media, alarm, system, voice; ALL skips the loop and keeps
                // the XML visibility.
                String preference = MyApplication.preferences.getString("SelectedItems", volumeItems[controlId]);
                for (int i = 0; i < volumeItems.length; i++) {
                    if (!"ALL".equals(preference)) {
                        if (i == 0) setLayoutVisible(ringLayout, preference.contains(volumeItems[i]));
                        else if (i == 1)
                            setLayoutVisible(notificationLayout, preference.contains(volumeItems[i]));
                        else if (i == 2)
                            setLayoutVisible(mediaLayout, preference.contains(volumeItems[i]));
                        else if (i == 3)
                            setLayoutVisible(alarmLayout, preference.contains(volumeItems[i]));
                        else if (i == 4)
                            setLayoutVisible(systemLayout, preference.contains(volumeItems[i]));
                        else if (i == 5)
                            setLayoutVisible(voiceLayout, preference.contains(volumeItems[i]));
                    }
                }

                // The window is added before the animation starts, since the card must be attached
                // for the entry animation to play.
                windowManager.addView(panelView, params);
                playShowAnimation();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the all-controls panel from the *_all layouts with the same bars, colours, icons and
     * position as showPanel. It sets no title, no expand button and no root or card touch
     * handling, so only the icons dismiss it early. Exceptions are swallowed like in showPanel.
     */
    public void showAllPanel(Context context, Intent intent) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (intent.getExtras() != null) {
                intent.getExtras().getInt("args_control_id", 0);
            }
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.TRANSLUCENT);

            int seekbarTypeIndex = MyApplication.preferences.getInt("seekbarTypeIndex", 0);

            switch (seekbarTypeIndex) {
                case 1:

                    // Same bar lookup and stream binding as showPanel, from the horizontal
                    // all-controls layout.
                    panelView = inflater.inflate(R.layout.float_main_all, null);
                    alarmSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarAlarm);
                    mediaSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarMedia);
                    phoneSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarPhone);
                    systemSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarSystem);
                    callSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarCall);
                    notificationSeekBar = (SeekBar) panelView.findViewById(R.id.seekBarNotification);
                    initSeekBar(alarmSeekBar, AudioManager.STREAM_ALARM);
                    initSeekBar(mediaSeekBar, AudioManager.STREAM_MUSIC);
                    initSeekBar(phoneSeekBar, AudioManager.STREAM_RING);
                    initSeekBar(systemSeekBar, AudioManager.STREAM_SYSTEM);
                    initSeekBar(callSeekBar, AudioManager.STREAM_VOICE_CALL);
                    initSeekBar(notificationSeekBar, AudioManager.STREAM_NOTIFICATION);
                    break;
                case 0:
                    // Vertical all-controls layout; initVerticalSeekBar also applies the stored
                    // custom height.
                    panelView = inflater.inflate(R.layout.float_vertical_main_all, null);
                    verticalAlarmBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarAlarm);
                    verticalMediaBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarMedia);
                    verticalPhoneBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarPhone);
                    verticalSystemBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarSystem);
                    verticalCallBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarCall);
                    verticalNotificationBar = (VerticalSeekBar) panelView.findViewById(R.id.seekBarNotification);
                    initVerticalSeekBar(verticalAlarmBar, AudioManager.STREAM_ALARM);
                    initVerticalSeekBar(verticalMediaBar, AudioManager.STREAM_MUSIC);
                    initVerticalSeekBar(verticalPhoneBar, AudioManager.STREAM_RING);
                    initVerticalSeekBar(verticalSystemBar, AudioManager.STREAM_SYSTEM);
                    initVerticalSeekBar(verticalCallBar, AudioManager.STREAM_VOICE_CALL);
                    initVerticalSeekBar(verticalNotificationBar, AudioManager.STREAM_NOTIFICATION);
                    break;
            }

            // Background and alpha come from the same preferences as the single panel, so both
            // panels look alike.
            panelCard = panelView.findViewById(R.id.viewTop);
            panelCard.setCardBackgroundColor(MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(getApplicationContext(), R.color.colorWhite)));

            //set Panel Transparency
            panelCard.setAlpha(MyApplication.preferences.getInt("transparency", 100) / 100f);

            ringIcon = (ImageView) panelView.findViewById(R.id.imgRing);
            ringIcon.setOnClickListener(new ClickToDismissListener());
            notificationIcon = (ImageView) panelView.findViewById(R.id.imgNotification);
            notificationIcon.setOnClickListener(new ClickToDismissListener());
            mediaIcon = (ImageView) panelView.findViewById(R.id.imgMedia);
            mediaIcon.setOnClickListener(new ClickToDismissListener());
            alarmIcon = (ImageView) panelView.findViewById(R.id.imgAlarm);
            alarmIcon.setOnClickListener(new ClickToDismissListener());
            systemIcon = (ImageView) panelView.findViewById(R.id.imgSystem);
            systemIcon.setOnClickListener(new ClickToDismissListener());
            voiceIcon = (ImageView) panelView.findViewById(R.id.imgInCallVoice);
            voiceIcon.setOnClickListener(new ClickToDismissListener());

            ringLayout = (LinearLayout) panelView.findViewById(R.id.viewRing);
            mediaLayout = (LinearLayout) panelView.findViewById(R.id.viewMedia);
            alarmLayout = (LinearLayout) panelView.findViewById(R.id.viewAlarm);
            systemLayout = (LinearLayout) panelView.findViewById(R.id.viewSystem);
            voiceLayout = (LinearLayout) panelView.findViewById(R.id.viewVoice);
            notificationLayout = (LinearLayout) panelView.findViewById(R.id.viewNotification);

            Bitmap bitmap;
            // Same tinting as showPanel, without tinting a title.
            int iconColor = MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(MyApplication.appContext, R.color.colorGrayLight));
            bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_ring)), iconColor);
            ringIcon.setImageBitmap(bitmap);

            bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_notification)), iconColor);
            notificationIcon.setImageBitmap(bitmap);

            bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_media)), iconColor);
            mediaIcon.setImageBitmap(bitmap);

            bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_alarm)), iconColor);
            alarmIcon.setImageBitmap(bitmap);

            bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_system)), iconColor);
            systemIcon.setImageBitmap(bitmap);

            bitmap = AppUtils.tintBitmap(AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_incallvoice)), iconColor);
            voiceIcon.setImageBitmap(bitmap);

            // Same index to gravity table as showPanel; the default 2 is centre right.
            switch (MyApplication.preferences.getInt("sliderPositionIndex", 2)) {
                case 0:
                    params.gravity = Gravity.CENTER;
                    break;
                case 1:
                    params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    break;
                case 2:
                    params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    break;
                case 3:
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    break;
                case 4:
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    break;
                case 5:
                    params.gravity = Gravity.RIGHT | Gravity.TOP;
                    break;
                case 6:
                    params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    break;
                case 7:
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    break;
                case 8:
                    params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    break;
            }

            String[] volumeItems = getApplicationContext().getResources().getStringArray(R.array.volumebar_array);
            // SelectedToggles defaults to ALL, which leaves every row as the layout defines it;
            // otherwise the same substring test as showPanel decides each row.
            String preference = MyApplication.preferences.getString("SelectedToggles", "ALL");
            for (int i = 0; i < volumeItems.length; i++) {
                if (!"ALL".equals(preference)) {
                    if (i == 0) setLayoutVisible(ringLayout, preference.contains(volumeItems[i]));
                    else if (i == 1)
                        setLayoutVisible(notificationLayout, preference.contains(volumeItems[i]));
                    else if (i == 2)
                        setLayoutVisible(mediaLayout, preference.contains(volumeItems[i]));
                    else if (i == 3) setLayoutVisible(alarmLayout, preference.contains(volumeItems[i]));
                    else if (i == 4)
                        setLayoutVisible(systemLayout, preference.contains(volumeItems[i]));
                    else if (i == 5) setLayoutVisible(voiceLayout, preference.contains(volumeItems[i]));
                }
            }

            // Added, then animated in, the same order as showPanel.
            windowManager.addView(panelView, params);
            playShowAnimation();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Removes the overlay and the pending hideRunnable; the ignored exception covers a panel that
     * was never added or was already removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (panelView != null) {
                windowManager.removeView(panelView);
            }
            if (handler != null) {
                handler.removeCallbacks(hideRunnable);
            }
        } catch (Exception ignored) {

        }
    }


    /**
     * Runs on every start; each call replaces the shown panel and restarts the auto-hide timer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // From Android O, promotes the service to the foreground with an empty notification on the
        // channel com.draritro.androidpvolumeslider.notification, id 94444, before any panel work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification =
                    new Notification.Builder(this, "com.draritro.androidpvolumeslider.notification")
                            .setContentTitle("")
                            .setContentText("")
                            .build();

            startForeground(94444, notification);
        }

        // Close action from the notification: cancels notification 954 and stores
        // isShowNotification false. commit writes it synchronously. No panel is shown, so the
        // service stops at once.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("action_closeit_notification", false)) {
            VolumeNotification.cancelNotification(954);
            MyApplication.preferences.edit().putBoolean("isShowNotification", false).commit();
            stopSelf();
            return START_NOT_STICKY;
        }
        // From Android M, drawing overlays needs the user-granted permission. Without it addView
        // would fail, so the user gets a toast instead and the service stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            try {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_floatingPermission), Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // A repeat start removes the panel already on screen and its pending hide, so only one
        // panel window exists. This must come before showPanel, which overwrites panelView. As in
        // onDestroy, removeView's error for a panel whose addView failed is ignored.
        if (panelView != null && windowManager != null) {
            try {
                windowManager.removeView(panelView);
            } catch (Exception ignored) {
            }
            handler.removeCallbacks(hideRunnable);
        }

        // A preview start shows the panel for 2000 ms; a normal start uses PanelDurationSeconds, 5
        // s if unset, giving 5000 ms.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("action_preview_only", false)) {
            panelDuration = 2000;
        } else {
            panelDuration = MyApplication.preferences.getInt("PanelDurationSeconds", 5) * 1000;
        }

        // The panel is built before hideRunnable is created; the bar listeners are attached after
        // the bars' initial setProgress, so nothing reads the runnable during the build.
        showPanel(getApplicationContext(), intent);

        // Hides like a tap does: the 200 ms exit animation, then stopSelf after 250 ms through a
        // fresh Handler.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                playHideAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, 250);
            }
        };

        // START_NOT_STICKY: if the process is killed the service is not restarted, so no panel
        // appears without a new start.
        handler.postDelayed(hideRunnable, panelDuration);//Auto Hide
        return START_NOT_STICKY;
    }

    /**
     * An inner class so it can reach playHideAnimation and stopSelf; when isCloseOnTap is false a
     * click on an icon does nothing.
     */
    public class ClickToDismissListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (MyApplication.preferences.getBoolean("isCloseOnTap", true)) {
                playHideAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, 250);
            }
        }
    }


}
