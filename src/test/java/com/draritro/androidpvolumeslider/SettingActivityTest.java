/*
 * Drives SettingActivity, built through setup so that it is created, started and resumed. Tests
 * click its rows and switches and answer its dialogs through TestSupport.answer and slide. They
 * then read back the stored preferences, notification 954, the timeout row's visibility and the
 * intents the activity starts.
 */
package com.draritro.androidpvolumeslider;

import static com.draritro.androidpvolumeslider.TestSupport.answer;
import static com.draritro.androidpvolumeslider.TestSupport.notifications;
import static com.draritro.androidpvolumeslider.TestSupport.slide;
import static com.draritro.androidpvolumeslider.TestSupport.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own freshly set-up activity.
     */
    private final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationRowAndSwitchPostOrCancelThePanel() {
        // Row and switch both flip isShowNotification: from on, the row turns it off and cancels
        // 954, then the switch turns it on and posts 954 again.
        click(R.id.viewNotification);
        assertFalse(MyApplication.preferences.getBoolean("isShowNotification", true));
        assertNull(notifications().getNotification(954));
        click(R.id.chkNotification);
        assertTrue(MyApplication.preferences.getBoolean("isShowNotification", false));
        assertNotNull(notifications().getNotification(954));
    }

    @Test
    public void longPressSwitchShowsOrHidesTheTimeoutRow() {
        // Visible at start because long press starts enabled; the switch click proves that by
        // storing false.
        View timeoutRow = activity.findViewById(R.id.viewDurationForScreenshotTimeout);
        assertEquals(View.VISIBLE, timeoutRow.getVisibility());
        click(R.id.chkIsDisableOnLongPress);
        assertFalse(MyApplication.preferences.getBoolean("isLongClickEnable", true));
        assertEquals(View.GONE, timeoutRow.getVisibility());
        // Tapping the row flips the same setting back, showing the row again.
        click(R.id.viewIsDisableOnLongPress);
        assertEquals(View.VISIBLE, timeoutRow.getVisibility());
    }

    private void enterTimeout(String input) {
        answer(activity.findViewById(R.id.viewDurationForScreenshotTimeout), input);
    }

    @Test
    public void timeoutIsStoredInMillisecondsByTheInputRules() {
        // Input is in whole seconds, stored times 1000 and shown as typed.
        enterTimeout("45");
        assertEquals(45000, MyApplication.preferences.getInt("milisForScreenshot", 0));
        assertEquals("45", ((TextView) activity.findViewById(R.id.txtDurationForScreenshotTimeout)).getText().toString());
        // Empty input keeps the previous 45000.
        enterTimeout("");
        assertEquals(45000, MyApplication.preferences.getInt("milisForScreenshot", 0));
        // Zero is raised to 1 second.
        enterTimeout("0");
        assertEquals(1000, MyApplication.preferences.getInt("milisForScreenshot", 0));
        // Large inputs are bounded: 1234567 must store 1000000 and 100001 must store 100000000
        // milliseconds.
        enterTimeout("1234567");
        assertEquals(1000000, MyApplication.preferences.getInt("milisForScreenshot", 0));
        enterTimeout("100001");
        assertEquals(100000000, MyApplication.preferences.getInt("milisForScreenshot", 0));
    }

    @Test
    public void soundSwitchAndSizeDialogAreStored() {
        // Tapping the row turns play-sound off from its default of on.
        click(R.id.viewPlaySound);
        assertFalse(MyApplication.preferences.getBoolean("isPlaySound", true));

        // slide sets the dialog's bar to 300; OK stores the size, marks it changed and starts
        // floatingSliderService for a preview only.
        slide(activity.findViewById(R.id.viewSize), 300);
        assertEquals(300, MyApplication.preferences.getInt("sizeOfVerticalBar", 0));
        assertTrue(MyApplication.preferences.getBoolean("issizechanged", false));
        assertTrue(startedService(floatingSliderService.class).getBooleanExtra("action_preview_only", false));
    }

    @Test
    public void linkRowsStartTheirIntents() {
        click(R.id.viewRate);
        assertEquals("market://details?id=" + activity.getPackageName(), nextActivity().getDataString());
        click(R.id.viewShare);
        // Share and suggestions arrive wrapped in another intent's EXTRA_INTENT, as
        // Intent.createChooser builds, so the send intent is read from inside.
        assertEquals(Intent.ACTION_SEND, nextActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        click(R.id.viewSuggestions);
        assertEquals(Intent.ACTION_SENDTO, nextActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        click(R.id.viewMoreApps);
        assertTrue(nextActivity().getDataString().startsWith("market://search?q=pub:"));
        click(R.id.imgAd1);
        assertEquals("market://details?id=com.example.shotonlogofree", nextActivity().getDataString());
    }

    @Test
    public void showsTheVersionAndTheUpArrowGoesBack() {
        // The label string followed by the package's version name, 1.0 in this test build.
        assertEquals(activity.getString(R.string.txt_Version) + "1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        // The home (up) item must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
