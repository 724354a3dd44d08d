/*
 * Drives floatingSliderService through the same broadcast the panel icon sends, then inspects the
 * overlay view it adds and the service's self-stop state. The tests cover per-stream volume
 * control, refusal of a move to zero without Do Not Disturb access, look and position taken from
 * preferences, and the expand flow. They also cover a stored "ALL" list, a second start after a
 * refused window, close on tap and a missing overlay permission. The @Before method grants overlay
 * drawing and policy access for every test; single tests revoke one grant when they need it
 * denied.
 */
package com.draritro.androidpvolumeslider;

import static com.draritro.androidpvolumeslider.TestSupport.advance;
import static com.draritro.androidpvolumeslider.TestSupport.app;
import static com.draritro.androidpvolumeslider.TestSupport.overlay;
import static com.draritro.androidpvolumeslider.TestSupport.runService;
import static com.draritro.androidpvolumeslider.TestSupport.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draritro.androidpvolumeslider.widget.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The floating panel that floatingSliderService shows. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPanelTest {

    /**
     * Lets tests seed a stream volume before the panel opens and read it back after a bar moves.
     */
    private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void allowOverlaysAndPolicyAccess() {
        // These run before each test body, so a test that needs a permission denied can still
        // revoke it in its first lines.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    /** Starts the service as the panel's icon does, through ServiceCallReceiver. */
    private floatingSliderService openPanel(int controlId, String flag) {
        // The broadcast targets ServiceCallReceiver with the control id and an optional boolean
        // flag. The intent the receiver starts is then fetched and run, so the panel is created by
        // that path rather than by a direct service start.
        Intent tap = new Intent(app(), ServiceCallReceiver.class).setAction("action_floating_panel")
                .putExtra("args_control_id", controlId);
        if (flag != null) {
            tap.putExtra(flag, true);
        }
        app().sendBroadcast(tap);
        advance(0);
        return runService(floatingSliderService.class, startedService(floatingSliderService.class));
    }

    @Test
    public void oneStreamPanelShowsThatStreamAndSetsItsVolume() {
        // Media starts at volume 4 and the panel is set to stay 3 seconds. Control id 2 opens the
        // Media panel, as the title and the single visible row confirm.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        MyApplication.preferences.edit().putInt("PanelDurationSeconds", 3).commit();
        floatingSliderService service = openPanel(2, null);

        View panel = overlay();
        assertEquals("Media", ((TextView) panel.findViewById(R.id.txtTitle)).getText().toString());
        for (int row : new int[]{R.id.viewRing, R.id.viewNotification, R.id.viewAlarm, R.id.viewSystem, R.id.viewVoice}) {
            assertEquals(View.GONE, panel.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, panel.findViewById(R.id.viewMedia).getVisibility());
        VerticalSeekBar media = panel.findViewById(R.id.seekBarMedia);
        // The bar mirrors the stream: progress is the current volume 4 and max is the stream
        // maximum, so each bar step is one volume step.
        assertEquals(4, media.getProgress());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), media.getMax());

        // Setting progress in code is enough to change the stream to 9; no touch event is needed.
        media.setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With a 3-second duration the panel is still present at 2.9 s, and by 6.4 s in total the
        // service has stopped itself.
        advance(2900);
        assertNotNull(overlay());
        advance(3500);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutPolicyAccessAVerticalBarRefusesOnlyAMoveToZero() {
        // Revokes the access granted in @Before.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        openPanel(2, null);
        VerticalSeekBar media = overlay().findViewById(R.id.seekBarMedia);

        // Raising 6 to 10 goes through and shows no toast.
        media.setProgress(10);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Moving to 0 leaves the volume at 10 and shows the Do Not Disturb permission toast, so
        // only the move to zero is refused.
        media.setProgress(0);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(app().getString(R.string.txt_donotdisturbPermission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void horizontalPreviewTakesPositionAndLookFromTheSettingsAndHidesAfterTwoSeconds() {
        // Type index 1 gives a plain horizontal SeekBar, position index 3 places the window at
        // left and top, and transparency 40 becomes card alpha 0.4 (40 / 100). The yellow colour
        // becomes the card background.
        MyApplication.preferences.edit().putInt("seekbarTypeIndex", 1).putInt("sliderPositionIndex", 3)
                .putInt("transparency", 40).putInt("backColorPanel", Color.YELLOW).commit();
        // The preview flag opens control 0 for display only; the service must stop itself within
        // 2.3 s.
        floatingSliderService service = openPanel(0, "action_preview_only");

        View panel = overlay();
        SeekBar ring = panel.findViewById(R.id.seekBarPhone);
        assertFalse(ring instanceof VerticalSeekBar);
        assertEquals(Gravity.LEFT | Gravity.TOP, ((WindowManager.LayoutParams) panel.getLayoutParams()).gravity);
        CardView card = panel.findViewById(R.id.viewTop);
        assertEquals(0.4f, card.getAlpha(), 0.001f);
        assertEquals(Color.YELLOW, card.getCardBackgroundColor().getDefaultColor());
        advance(2300);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void expandOpensAllStreamsThatSelectedTogglesNames() {
        // Ring and Alarm, joined by ~, are the stream names the expanded panel must show.
        MyApplication.preferences.edit().putString("SelectedToggles", "Ring~Alarm").commit();
        floatingSliderService single = openPanel(2, null);
        // Expand stops the single-stream service and starts the service again with action_show_all
        // set.
        overlay().findViewById(R.id.imgExpand).performClick();
        advance(0);
        assertTrue(shadowOf(single).isStoppedBySelf());

        Intent showAll = startedService(floatingSliderService.class);
        assertTrue(showAll.getBooleanExtra("action_show_all", false));
        // The single-stream service is destroyed before the new intent runs, so the expanded panel
        // is the one inspected.
        single.onDestroy();
        runService(floatingSliderService.class, showAll);
        View panel = overlay();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.viewRing).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.viewAlarm).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.viewMedia).getVisibility());
        // The expanded layout has no title view, so the lookup returns null.
        assertNull(panel.findViewById(R.id.txtTitle));
    }

    @Test
    public void storedAllShowsEveryRowOnBothPanels() {
        // as read back from the preferences file: equal to "ALL", not the same object
        MyApplication.preferences.edit().putString("SelectedItems", new String("ALL"))
                .putString("SelectedToggles", new String("ALL")).commit();
        // A null flag opens the normal panel and action_show_all the expanded one. Both must show
        // all six rows, even though the panel is opened for control 2.
        for (String flag : new String[]{null, "action_show_all"}) {
            floatingSliderService service = openPanel(2, flag);
            for (int row : new int[]{R.id.viewRing, R.id.viewNotification, R.id.viewMedia, R.id.viewAlarm, R.id.viewSystem, R.id.viewVoice}) {
                assertEquals(flag + " row", View.VISIBLE, overlay().findViewById(row).getVisibility());
            }
            // Destroying the service at the end of each pass means the next pass starts with no
            // panel open.
            service.onDestroy();
            advance(0);
        }
    }

    @Test
    @Config(shadows = TestSupport.RefusingWindowManager.class)
    public void aStartAfterARefusedWindowShowsThePanel() {
        // While the static refuse flag is set, the first start adds no overlay.
        TestSupport.RefusingWindowManager.refuse = true;
        floatingSliderService service = openPanel(2, null);
        assertNull(overlay());
        // The flag is static, so it is cleared here. onStartCommand is then called again on the
        // same instance, with start id 2, and that second start must add the panel.
        TestSupport.RefusingWindowManager.refuse = false;
        service.onStartCommand(new Intent(app(), floatingSliderService.class).putExtra("args_control_id", 2), 0, 2);
        assertNotNull(overlay());
    }

    @Test
    public void tappedIconClosesThePanelWhenCloseOnTapIsOn() {
        // Close on tap is not set here, so the test relies on its default being on.
        floatingSliderService service = openPanel(0, null);
        overlay().findViewById(R.id.imgRing).performClick();
        // Within 300 ms of tapping the ring icon the service has stopped itself. The overlay is
        // checked as gone only after onDestroy runs.
        advance(300);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        advance(0);
        assertNull(overlay());
    }

    @Test
    public void withoutOverlayPermissionOnlyAToastShows() {
        // Overrides the @Before grant. The service must show the permission toast, add no view and
        // stop itself.
        ShadowSettings.setCanDrawOverlays(false);
        floatingSliderService service = openPanel(0, null);
        assertEquals(app().getString(R.string.txt_floatingPermission), ShadowToast.getTextOfLatestToast());
        assertNull(overlay());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
