/*
 * Each test plays one tap on the notification panel end to end. It broadcasts an action with a
 * control id and a level step to ServiceCallReceiver, takes the service start that the receiver
 * asks for, and runs notificationActionService through onCreate and onStartCommand. It waits for
 * the service to stop itself, then reads back the audio stream, the ringer mode, notification 954
 * or the next started activity.
 */
package com.draritro.androidpvolumeslider;

import static com.draritro.androidpvolumeslider.TestSupport.advance;
import static com.draritro.androidpvolumeslider.TestSupport.app;
import static com.draritro.androidpvolumeslider.TestSupport.notifications;
import static com.draritro.androidpvolumeslider.TestSupport.runService;
import static com.draritro.androidpvolumeslider.TestSupport.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The actions ServiceCallReceiver hands to notificationActionService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {

    /**
     * Robolectric's shadowed AudioManager, so volumes and ringer modes that the service sets can
     * be read back here.
     */
    private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

    /** Broadcasts the action as the app does and runs the service it starts until it stops. */
    private void act(String action, int controlId, int step) throws InterruptedException {
        app().sendBroadcast(new Intent(app(), ServiceCallReceiver.class).setAction(action)
                .putExtra("args_control_id", controlId).putExtra("new_volumelevel", step));
        // Broadcast delivery is queued on the main looper, so idling it with no time shift lets
        // ServiceCallReceiver run and request the service start.
        advance(0);
        // startedService asserts that the last requested start was for notificationActionService,
        // and runService then plays onCreate and onStartCommand with that same intent.
        notificationActionService service = runService(notificationActionService.class, startedService(notificationActionService.class));
        // Polling lets work that finishes off the test thread complete; after 500 sleeps of 10 ms,
        // about 5 seconds, the loop gives up and the assertion below fails.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue("the service stops itself after one action", shadowOf(service).isStoppedBySelf());
    }

    /**
     * The shadow starts with policy access refused, which ringerWithoutPolicyAccessAsksForIt
     * relies on; only the tests that call this get it.
     */
    private void grantPolicyAccess() {
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    @Test
    public void volumeLevelStepsScaleToTheStreamsRange() throws Exception {
        // The expected level is step * (max / 7) with integer division, so a max of 15 gives 3 * 2
        // = 6 for step 3, while step 7 must reach max itself rather than 7 * 2 = 14.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Control id 2 is the music stream, as the assertion below shows.
        act("action_set_current_volumelevel", 2, 3);
        assertEquals(3 * (max / 7), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        act("action_set_current_volumelevel", 2, 7);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNotNull(notifications().getNotification(954));
    }

    @Test
    public void streamsWithFewerThanSevenStepsTakeLevelsAndRedrawThePanel() throws Exception {
        // The shadow applies this maximum to every stream, so voice call has 5 steps and step 3 is
        // expected as the level itself, not the scaled 3 * (5 / 7) = 0.
        shadowOf(audio).setStreamMaxVolume(5);
        act("action_set_current_volumelevel", 5, 3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // Cancelling first proves that action_set_current_controls posts the panel again, rather
        // than an earlier post surviving.
        VolumeNotification.cancelNotification(954);
        act("action_set_current_controls", 5, 0);
        assertNotNull(notifications().getNotification(954));
    }

    @Test
    public void ringerModeChangesWithPolicyAccess() throws Exception {
        grantPolicyAccess();
        act("action_ringer_silent", 0, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        act("action_ringer_vibrate", 0, 0);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        act("action_ringer_normal", 0, 0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void ringerWithoutPolicyAccessAsksForIt() throws Exception {
        // Without policy access the ringer must stay at the shadow's starting normal mode, and
        // MainActivity must open with the flag that asks for the permission.
        act("action_ringer_silent", 0, 0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("action_set_notif_policy_permission", false));
    }

    @Test
    public void stopCancelsThePanelAndAnUnknownActionRedrawsIt() throws Exception {
        // An action the service does not name still ends with the panel posted, and the service
        // still stops itself inside act.
        act("action_something_else", 0, 0);
        assertNotNull(notifications().getNotification(954));
        act("action_stop_notification", 0, 0);
        assertNull(notifications().getNotification(954));
    }

    @Test
    public void volumeSettingOpensTheSoundSettings() throws Exception {
        act("action_open_volumesetting", 0, 0);
        assertEquals("android.settings.SOUND_SETTINGS", shadowOf(app()).getNextStartedActivity().getAction());
    }
}
