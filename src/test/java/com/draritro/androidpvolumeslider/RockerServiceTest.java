/*
 * Sends KeyEvents straight to RockerService.onKeyEvent, whose true result means the key was
 * consumed. Volume keys must step the stream chosen by sliderIndex. They must also show the
 * floating panel that TestSupport.overlay finds and remove it after PanelDurationSeconds. A long
 * press on a panel icon must let keys through for milisForScreenshot. The service is only created,
 * and looper time is moved by advance.
 */
package com.draritro.androidpvolumeslider;

import static com.draritro.androidpvolumeslider.TestSupport.advance;
import static com.draritro.androidpvolumeslider.TestSupport.app;
import static com.draritro.androidpvolumeslider.TestSupport.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/** The volume keys, taken over by the accessibility service. */
@RunWith(RobolectricTestRunner.class)
public class RockerServiceTest {

    private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    private RockerService service;

    @Before
    public void connectTheService() {
        // Overlay permission is granted so the service may add its panel window;
        // RefusingWindowManager covers a device that still refuses it.
        ShadowSettings.setCanDrawOverlays(true);
        // sliderIndex 4 picks the alarm stream, as the assertions show, and the panel lasts 2
        // seconds.
        MyApplication.preferences.edit().putInt("sliderIndex", 4).putInt("PanelDurationSeconds", 2).commit();
        // Only onCreate runs; no system binding happens, since each test calls onKeyEvent itself.
        service = Robolectric.buildService(RockerService.class).create().get();
    }

    private boolean key(int action, int keyCode) {
        return service.onKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void volumeKeyStepsTheChosenStreamAndShowsItsPanel() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // With no SelectedItems stored, only the chosen stream's row is expected to show, titled
        // with its name.
        View panel = overlay();
        assertEquals("Alarm", ((TextView) panel.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.viewAlarm).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.viewRing).getVisibility());

        // After the release the panel survives 1900 ms of looper time and is gone by 2400 ms,
        // bracketing the 2 second duration.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        advance(1900);
        assertNotNull(overlay());
        advance(500);
        assertNull(overlay());
    }

    @Test
    public void stepStopsAtTheStreamLimits() {
        // At 0 a down key leaves 0, and at the maximum an up key leaves the maximum, so steps are
        // clamped at both ends.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void storedAllShowsEveryRow() {
        // as read back from the preferences file: equal to "ALL", not the same object
        MyApplication.preferences.edit().putString("SelectedItems", new String("ALL")).commit();
        // The stored "ALL" must show all six rows, not just the alarm row.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        for (int row : new int[]{R.id.viewRing, R.id.viewNotification, R.id.viewMedia, R.id.viewAlarm, R.id.viewSystem, R.id.viewVoice}) {
            assertEquals(View.VISIBLE, overlay().findViewById(row).getVisibility());
        }
    }

    @Test
    @Config(shadows = TestSupport.RefusingWindowManager.class)
    public void aPanelTheSystemRefusedIsBuiltAgainOnALaterPress() {
        // The first press's window add throws BadTokenException; a later press must build and add
        // a fresh panel rather than assume one exists.
        TestSupport.RefusingWindowManager.refuse = true;
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // 2500 ms runs past the 2 second duration, so any hide scheduled for the refused panel has
        // run before access returns.
        advance(2500);
        TestSupport.RefusingWindowManager.refuse = false;
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertNotNull(overlay());
    }

    @Test
    public void otherKeysPassThrough() {
        // A non-volume key is not consumed, so the system handles it, and no panel appears.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertNull(overlay());
    }

    @Test
    public void longPressOnAnIconLetsVolumeKeysPassForTheTimeout() {
        MyApplication.preferences.edit().putInt("milisForScreenshot", 5000).commit();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // The long press starts the pass-through window and stores its start time in
        // currentTimeStartForScreenshot.
        overlay().findViewById(R.id.imgAlarm).performLongClick();
        int volume = audio.getStreamVolume(AudioManager.STREAM_ALARM);

        // Inside the 5000 ms window the key is not consumed and the volume stays put.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // the service reads the wall clock: move the stored start back past the timeout
        long start = MyApplication.preferences.getLong("currentTimeStartForScreenshot", 0);
        // start - 5001 puts the stored start 1 ms past the 5000 ms timeout, so the next key is
        // handled again.
        MyApplication.preferences.edit().putLong("currentTimeStartForScreenshot", start - 5001).commit();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
