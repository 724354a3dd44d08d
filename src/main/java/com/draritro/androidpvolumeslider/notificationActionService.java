/*
 * Runs one volume or ringer action per start request. onStartCommand stores the AudioManager, sets
 * the shared running flag and hands the start intent to an ActionRunnable on a new thread.
 * handleAction dispatches on the intent's action string: it reads, sets or reveals the stream
 * chosen by args_control_id, changes the ringer mode, or opens sound settings, and several
 * branches then redraw the panel through VolumeNotification.showNotification. Afterwards the
 * runnable clears running and calls stopSelf, so the service ends once the work is done. Control
 * ids 0 to 6 map to ring, notification, music, alarm, system, voice call and raw stream 6.
 */
package com.draritro.androidpvolumeslider;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

/**
 * onBind returns null, so clients reach the service only through start requests handled in
 * onStartCommand.
 */
public class notificationActionService extends Service
{

    /**
     * Shared between the main thread and worker threads. It is set true on construction and on
     * each start, and cleared by onDestroy and by the runnable after one action.
     */
    private boolean running;
    /**
     * Stays null until the first onStartCommand. adjustStreamForControl, setVolumeLevel and
     * handleAction all dereference it, so none of them may run before a start command.
     */
    private AudioManager audioManager;

    public notificationActionService()
    {
        this.audioManager = null;
        this.running = true;
    }

    /**
     * This acts only when isShowSystemUI is set. ADJUST_SAME leaves the volume unchanged and
     * FLAG_SHOW_UI shows the system volume panel, so the call only reveals the stream's UI. Controls 0–5 hit
     * the same streams as handleAction: ring, notification, music, alarm, system, voice call.
     * Control 6 uses raw stream 6, as handleAction does.
     */
    private void adjustStreamForControl(int control) {
        boolean isShowSystemUI = MyApplication.preferences.getBoolean("isShowSystemUI", false);
        if (isShowSystemUI) {
            switch (control) {
                case 0:
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                case 1:
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                case 2:
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                case 3:
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                case 4:
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                case 5:
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                case 6:
                    this.audioManager.adjustStreamVolume(6, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        this.running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // On O and later the service runs in the foreground with a blank notification on the
        // panel's channel. Its id 98651 differs from the panel's 954, so the two notifications do
        // not replace each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int notificationId = 98651;
            startForeground(notificationId, new Notification.Builder(this, "com.draritro.androidpvolumeslider.notification")
                    .setContentTitle("")
                    .setContentText("").build());
        }

        // Assigned before the worker thread starts, so the runnable sees it already set.
        this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        this.running = true;
        // Each start spawns its own thread carrying that start's intent. With START_STICKY, the
        // system may recreate the service after it has been killed.
        new Thread(new ActionRunnable(intent)).start();
        return START_STICKY;
    }


    /**
     * step is the requested level on a 0–7 scale, and control is passed on to showNotification.
     * With maxVolume 15 the increment is 2, so step 3 sets index 6.
     * Step 7 is set to maxVolume directly, because 7 * 2 = 14 would never reach 15. A max below 7
     * gives an increment of 1: with max 5, step 3 sets index 3, and steps past 5 give the top.
     */
    private void setVolumeLevel(int audioStream, int step, int control) {
        int maxVolume = this.audioManager.getStreamMaxVolume(audioStream);
        // Math.max keeps the increment at 1 or more, so streams with fewer than 7 levels still
        // move step by step.
        int increment = Math.max(1, maxVolume / 7);
        int finalRatio = step * increment;

        if(step == 7) {
            // FLAG_PLAY_SOUND plays a short sample at the new level as audible feedback.
            audioManager.setStreamVolume(audioStream, maxVolume, AudioManager.FLAG_PLAY_SOUND);
        } else {
            audioManager.setStreamVolume(audioStream, finalRatio, AudioManager.FLAG_PLAY_SOUND);
        }
        // The redraw uses the same control, so the panel stays on the stream that was just
        // changed.
        new VolumeNotification(MyApplication.appContext).showNotification(control);
    }

    /**
     * Returns true only when it has sent the user to MainActivity to grant notification policy
     * access; callers then abandon the ringer change. Below Android N, or when access is already
     * granted, it returns false and the caller proceeds.
     */
    private boolean ensureNotificationPolicyAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if(!VolumeNotification.getNotificationManager().isNotificationPolicyAccessGranted()) {

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("action_set_notif_policy_permission", true);
                intent.putExtras(bundle);
                // A service has no task of its own to start the activity in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                // Closing system dialogs collapses the notification shade so the opened activity
                // is visible.
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(it);
                return true;
            }
        }

        return false;
    }

    /**
     * Holds the start intent and performs its action off the main thread. As an inner class it
     * reaches the service's audioManager, running flag and helper methods directly.
     */
    private class ActionRunnable implements Runnable {
        Intent intent;

        ActionRunnable(Intent intent) {
            this.intent = intent;
        }

        /**
         * args_control_id defaults to 0, the ring stream, when the extra is absent. Actions are
         * compared ignoring case.
         */
        public void handleAction(Context context, Intent intent) {
            String action = intent.getAction();
            int control = intent.getIntExtra("args_control_id", 0);
            int finalRatio = 0;
            int controlRatio = 0;
            int maximumIndex = 0;
            int currentIndex = 0;
            // Optionally shows the system volume UI for the chosen stream, then redraws the panel
            // for this control. Control ids outside 0–6 match no case but still reach the redraw.
            if (action.equalsIgnoreCase("action_set_current_controls")) {
                adjustStreamForControl(control);
                switch (control) {
                    case 0:
                        maximumIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                        currentIndex = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                        // Scales the stream's index onto 0–7 steps. For example, max 15 gives a
                        // step size of 2, so index 9 maps to step 4. A max below 7 gives size 1.
                        controlRatio = Math.max(1, maximumIndex / 7);
                        finalRatio = (currentIndex / controlRatio);
                        break;
                    case 1:
                        maximumIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                        currentIndex = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                        controlRatio = Math.max(1, maximumIndex / 7);
                        finalRatio = (currentIndex / controlRatio);
                        break;
                    case 2:
                        maximumIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        currentIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        controlRatio = Math.max(1, maximumIndex / 7);
                        finalRatio = (currentIndex / controlRatio);
                        break;
                    case 3:
                        maximumIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                        currentIndex = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                        controlRatio = Math.max(1, maximumIndex / 7);
                        finalRatio = (currentIndex / controlRatio);
                        break;
                    case 4:
                        maximumIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                        currentIndex = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                        controlRatio = Math.max(1, maximumIndex / 7);
                        finalRatio = (currentIndex / controlRatio);
                        break;
                    case 5:
                        maximumIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        currentIndex = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        controlRatio = Math.max(1, maximumIndex / 7);
                        finalRatio = (currentIndex / controlRatio);
                        break;
                    case 6:
                        maximumIndex = audioManager.getStreamMaxVolume(6);
                        currentIndex = audioManager.getStreamVolume(6);
                        controlRatio = Math.max(1, maximumIndex / 7);
                        finalRatio = (currentIndex / controlRatio);
                        break;
                }
                new VolumeNotification(MyApplication.appContext).showNotification(control);
            } else {

                // Cancels only the panel notification 954; home-screen widgets keep their last
                // drawn state.
                if (action.equalsIgnoreCase("action_stop_notification")) {
                    VolumeNotification.cancelNotification(954);
                }
                else if (action.equalsIgnoreCase("action_ringer_normal")) {
                    // A true result means access was missing and MainActivity was opened, so the
                    // ringer mode is left unchanged.
                    if (notificationActionService.this.ensureNotificationPolicyAccess()) {
                        return;
                    }

                    // The panel is then redrawn for control 0.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    new VolumeNotification(MyApplication.appContext).showNotification(0);
                }
                else if (action.equalsIgnoreCase("action_ringer_silent")) {
                    if (notificationActionService.this.ensureNotificationPolicyAccess()) {
                        return;
                    }

                    // Silent and vibrate follow the same guard-then-redraw order as normal mode.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    new VolumeNotification(MyApplication.appContext).showNotification(0);
                }
                else if (action.equalsIgnoreCase("action_ringer_vibrate")) {
                    if (notificationActionService.this.ensureNotificationPolicyAccess()) {
                        return;
                    }

                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    new VolumeNotification(MyApplication.appContext).showNotification(0);
                }
                else if (action.equalsIgnoreCase("action_open_volumesetting")) {
                    // Opens the system sound settings from the service context. The isCloseOnTap
                    // preference, false by default, decides whether the shade is also collapsed.
                    startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    if (MyApplication.preferences.getBoolean("isCloseOnTap", false)) {
                        Intent systemDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        sendBroadcast(systemDialog);
                    }
                }
                else if (action.equalsIgnoreCase("action_set_current_volumelevel")) {
                    // new_volumelevel is a step on the 0–7 scale that setVolumeLevel expects; when
                    // the extra is missing, the stream's current index is passed in its place.
                    // Control ids outside 0–6 change nothing here and skip the redraw.
                    switch (control) {
                        case 0:
                            currentIndex = intent
                                    .getIntExtra("new_volumelevel",
                                            audioManager.getStreamVolume(AudioManager.STREAM_RING));
                            setVolumeLevel(AudioManager.STREAM_RING, currentIndex, control);
                            break;
                        case 1:
                            currentIndex = intent
                                    .getIntExtra("new_volumelevel",
                                            audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                            setVolumeLevel(AudioManager.STREAM_NOTIFICATION, currentIndex, control);
                            break;
                        case 2:
                            currentIndex = intent
                                    .getIntExtra("new_volumelevel",
                                            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                            setVolumeLevel(AudioManager.STREAM_MUSIC, currentIndex, control);
                            break;
                        case 3:
                            currentIndex = intent
                                    .getIntExtra("new_volumelevel",
                                            audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
                            setVolumeLevel(AudioManager.STREAM_ALARM, currentIndex, control);
                            break;
                        case 4:
                            currentIndex = intent
                                    .getIntExtra("new_volumelevel",
                                            audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
                            setVolumeLevel(AudioManager.STREAM_SYSTEM, currentIndex, control);
                            break;
                        case 5:
                            currentIndex = intent
                                    .getIntExtra("new_volumelevel",
                                            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                            setVolumeLevel(AudioManager.STREAM_VOICE_CALL, currentIndex, control);
                            break;
                        case 6:
                            currentIndex = intent
                                    .getIntExtra("new_volumelevel",
                                            audioManager.getStreamVolume(6));
                            setVolumeLevel(6, currentIndex, control);
                            break;
                    }
                    // Collapsing happens only after the volume has been set and the panel redrawn,
                    // so the change is applied even when the shade closes.
                    if (MyApplication.preferences.getBoolean("isCloseOnTap", false)) {
                        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        sendBroadcast(it);
                        return;
                    }
                } else {
                    // Any other action, including unrecognised ones, just redraws the panel for
                    // control 0.
                    new VolumeNotification(MyApplication.appContext).showNotification(0);
                }
            }
        }

        @Override
        public void run() {
            try {
                // The loop makes at most one pass because running is cleared straight after
                // handleAction. It makes none if onDestroy has cleared the flag before this thread
                // reads it.
                while (notificationActionService.this.running) {
                    handleAction(getApplicationContext(), this.intent);
                    notificationActionService.this.running = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                notificationActionService.this.stopSelf();
            }
            return;
        }
    }

}
