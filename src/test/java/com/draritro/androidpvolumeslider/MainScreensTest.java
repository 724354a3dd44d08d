/*
 * Runs the same settings checks on MainActivity and on MainLowerActivity through a parameterized
 * runner. Each test opens the screen, acts on its views and dialogs, and asserts on stored
 * preferences, started activities and services, and the status notification with id 954. Small
 * helpers wrap the common steps: opening the screen, clicking a view, pressing the positive button
 * of the latest dialog and reading the next started activity. Panel duration is the one case where
 * the expected results differ between the two screens.
 */
package com.draritro.androidpvolumeslider;

import static com.draritro.androidpvolumeslider.TestSupport.answer;
import static com.draritro.androidpvolumeslider.TestSupport.app;
import static com.draritro.androidpvolumeslider.TestSupport.latestDialog;
import static com.draritro.androidpvolumeslider.TestSupport.notifications;
import static com.draritro.androidpvolumeslider.TestSupport.panel;
import static com.draritro.androidpvolumeslider.TestSupport.press;
import static com.draritro.androidpvolumeslider.TestSupport.slide;
import static com.draritro.androidpvolumeslider.TestSupport.startedService;
import static com.draritro.androidpvolumeslider.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The settings both main screens share, run on MainActivity and on MainLowerActivity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each array is one parameter set; the run name comes from {0}, the activity class.
        return Arrays.asList(new Object[]{MainActivity.class}, new Object[]{MainLowerActivity.class});
    }

    private final Class<? extends Activity> screen;
    private Activity activity;

    public MainScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /**
     * Stores the new activity in the field, so the helpers below act on the screen opened last.
     * Opening again replaces it.
     */
    private Activity open() {
        activity = Robolectric.buildActivity(screen).setup().get();
        TestSupport.advance(0);
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void ok() {
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheStoredStateAndAsksForPolicyAccess() {
        // Slider index 3 must show as Media, duration 9 as the text "9", and the red colour as the
        // preview drawable.
        MyApplication.preferences.edit().putInt("sliderIndex", 3).putInt("PanelDurationSeconds", 9)
                .putInt("backColor", Color.RED).commit();
        open();
        assertEquals(activity.getString(R.string.txt_ChooseSlider) + ": Media", text(R.id.txtSlider));
        assertEquals("9", text(R.id.txtPanelDuration));
        assertEquals(Color.RED, ((ColorDrawable) ((ImageView) activity.findViewById(R.id.imgBackColorPreview)).getDrawable()).getColor());

        // Policy access is not granted here, so opening the screen raises the permission dialog.
        // Its OK button must lead to the notification policy access settings.
        AlertDialog ask = latestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith(activity.getString(R.string.txt_donotdisturbPermission)));
        ok();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void overlayCardOpensTheSettingAndGoesOnceAllowed() {
        open();
        View card = activity.findViewById(R.id.viewOverlayPermission);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        // The card starts its settings screen for a result. Once overlays are allowed, delivering
        // RESULT_OK must hide the card, so the screen rechecks the permission when the result
        // arrives.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void accessibilitySwitchFollowsTheServiceAndItsDialogOpensTheSettings() {
        open();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.chkAccessibility)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.viewChooseSlider).getVisibility());

        // The value is colon-separated, as AppUtils.isAccessibilityServiceEnabled splits it. The
        // second entry uses the short "/.RockerService" form, which
        // ComponentName.unflattenFromString expands with the package name, and the test expects
        // that entry to count as enabled.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Service:" + app().getPackageName() + "/.RockerService");
        // The setting is read when the screen opens, so the screen is opened again after the
        // change.
        open();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.chkAccessibility)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewChooseSlider).getVisibility());
        click(R.id.viewAccessibility);
        ok();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void toolbarSwitchTurnsTheAppOffAndOn() {
        open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The app switch is the action view of the toggleservice menu item. It starts checked,
        // with notification 954 posted.
        SwitchCompat appSwitch = (SwitchCompat) toolbar.getMenu().findItem(R.id.toggleservice).getActionView();
        assertTrue(appSwitch.isChecked());
        assertNotNull(notifications().getNotification(954));

        // Turning it off stores isAppEnabled false and removes notification 954; turning it on
        // posts the notification again.
        appSwitch.performClick();
        assertFalse(MyApplication.preferences.getBoolean("isAppEnabled", true));
        assertNull(notifications().getNotification(954));
        appSwitch.performClick();
        assertNotNull(notifications().getNotification(954));
    }

    @Test
    public void sliderAndPositionDialogsStoreTheChoice() {
        // This time the fully qualified class name is used; the slider row must appear with this
        // form too.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/" + RockerService.class.getName());
        open();
        click(R.id.viewChooseSlider);
        // List item 5 is stored as index 5 and labelled System.
        shadowOf(latestDialog()).clickOnItem(5);
        assertEquals(5, MyApplication.preferences.getInt("sliderIndex", 0));
        assertEquals(activity.getString(R.string.txt_ChooseSlider) + ": System", text(R.id.txtSlider));

        click(R.id.viewSliderPosition);
        // Choosing position 7 stores it at once; OK then starts a preview-only panel.
        shadowOf(latestDialog()).clickOnItem(7);
        assertEquals(7, MyApplication.preferences.getInt("sliderPositionIndex", 0));
        ok();
        assertTrue(startedService(floatingSliderService.class).getBooleanExtra("action_preview_only", false));
    }

    @Test
    public void selectedTogglesAreJoinedAndRebuildThePanel() {
        open();
        // as read back from the preferences file: equal to "ALL", not the same object
        MyApplication.preferences.edit().putString("SelectedToggles", new String("ALL")).commit();
        click(R.id.viewSelectedToggles);
        // Starting from ALL, tapping items 1 and 3 unchecks Notification and Alarm. The remaining
        // five are joined by ~ in list order.
        shadowOf(latestDialog()).clickOnItem(1);
        shadowOf(latestDialog()).clickOnItem(3);
        assertEquals("Ring~Media~System~In-call voice~Bluetooth", MyApplication.preferences.getString("SelectedToggles", ""));
        // The notification is cancelled first, so the panel read after OK must come from the
        // rebuild.
        VolumeNotification.cancelNotification(954);
        ok();
        View panel = panel();
        assertEquals(View.GONE, panel.findViewById(R.id.imgNotification).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.imgAlarm).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imgMedia).getVisibility());
    }

    private void enterPanelDuration(String input) {
        // Types the input into the duration dialog opened from that row and confirms it.
        answer(activity.findViewById(R.id.viewPanelDuration), input);
    }

    @Test
    public void panelDurationFollowsEachScreensInputRules() {
        open();
        // 12 is stored and shown; empty input then leaves 12 unchanged.
        enterPanelDuration("12");
        assertEquals(12, MyApplication.preferences.getInt("PanelDurationSeconds", 0));
        assertEquals("12", text(R.id.txtPanelDuration));
        enterPanelDuration("");
        assertEquals(12, MyApplication.preferences.getInt("PanelDurationSeconds", 0));
        enterPanelDuration("1");
        if (screen == MainLowerActivity.class) {
            // values below 2 become 2; a number past int is ignored like empty input
            assertEquals(2, MyApplication.preferences.getInt("PanelDurationSeconds", 0));
            // Eleven digits exceed the int range, so the stored 2 stays.
            enterPanelDuration("12345678901");
            assertEquals(2, MyApplication.preferences.getInt("PanelDurationSeconds", 0));
        } else {
            // MainActivity stores 1 as given and ignores 0. 1234567 is stored as 1000 and 200000
            // as 100000.
            assertEquals(1, MyApplication.preferences.getInt("PanelDurationSeconds", 0));
            enterPanelDuration("0");
            assertEquals(1, MyApplication.preferences.getInt("PanelDurationSeconds", 0));
            enterPanelDuration("1234567");
            assertEquals(1000, MyApplication.preferences.getInt("PanelDurationSeconds", 0));
            enterPanelDuration("200000");
            assertEquals(100000, MyApplication.preferences.getInt("PanelDurationSeconds", 0));
        }
    }

    @Test
    public void transparencyIsStoredAndPreviewedOnOk() {
        open();
        // After the slide, 40 replaces the default of 100 and a preview-only panel has been
        // started.
        slide(activity.findViewById(R.id.viewTransparency), 40);
        assertEquals(40, MyApplication.preferences.getInt("transparency", 100));
        assertTrue(startedService(floatingSliderService.class).getBooleanExtra("action_preview_only", false));
    }

    @Test
    public void barStyleAndSwitchesAreStored() {
        open();
        click(R.id.viewNormal);
        // The Normal row stores bar type 1 and the Android P style button stores type 0.
        assertEquals(1, MyApplication.preferences.getInt("seekbarTypeIndex", 0));
        TestSupport.advance(0);
        // Fetches the service intent started by the style change before the next clicks happen.
        startedService(floatingSliderService.class);
        click(R.id.rdAndroidPStyle);
        assertEquals(0, MyApplication.preferences.getInt("seekbarTypeIndex", 1));
        // Animation and close on tap both default to on, so one click each stores false.
        click(R.id.viewAnimation);
        assertFalse(MyApplication.preferences.getBoolean("animateOnPanel", true));
        click(R.id.switchCloseOnTap);
        assertFalse(MyApplication.preferences.getBoolean("isCloseOnTap", true));
    }

    @Test
    public void pickedColourIsStoredShownAndResets() {
        open();
        click(R.id.viewToggleColor);
        List<SeekBar> channels = views(latestDialog().getWindow().getDecorView(), SeekBar.class);
        // Only three channel bars exist, so the picked colour is always opaque.
        assertEquals("red, green and blue, no alpha", 3, channels.size());
        // Red 0x12, green 0x34 and blue 0x56 give Color.rgb 0xFF123456, which is stored on OK.
        channels.get(0).setProgress(0x12);
        channels.get(1).setProgress(0x34);
        channels.get(2).setProgress(0x56);
        // The notification is cancelled first, so its presence afterwards shows it was posted
        // again with the new colour.
        VolumeNotification.cancelNotification(954);
        ok();
        int picked = Color.rgb(0x12, 0x34, 0x56);
        assertEquals(picked, MyApplication.preferences.getInt("iconColor", 0));
        assertEquals(picked, ((ColorDrawable) ((ImageView) activity.findViewById(R.id.imgIconColorPreview)).getDrawable()).getColor());
        assertNotNull(notifications().getNotification(954));

        // Reset stores colorGrayLight from the app resources as the icon colour.
        click(R.id.imgResetIconColor);
        assertEquals(ContextCompat.getColor(activity, R.color.colorGrayLight), MyApplication.preferences.getInt("iconColor", 0));
    }

    @Test
    public void drawerItemsStartTheirScreensAndCloseTheDrawer() {
        open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        drawer.openDrawer(GravityCompat.START);
        // The settings item starts SettingActivity, and after advance(1000) the drawer must be
        // closed.
        navigation.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(SettingActivity.class.getName(), nextActivity().getComponent().getClassName());
        TestSupport.advance(1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Email and share go through a chooser, so the real action sits in EXTRA_INTENT.
        navigation.getMenu().performIdentifierAction(R.id.nav_sendsuggestion, 0);
        assertEquals(Intent.ACTION_SENDTO, nextActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // Rate us and more apps start their market URIs directly.
        navigation.getMenu().performIdentifierAction(R.id.nav_rateus, 0);
        assertEquals("market://details?id=" + app().getPackageName(), nextActivity().getDataString());
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        assertEquals(Intent.ACTION_SEND, nextActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        navigation.getMenu().performIdentifierAction(R.id.nav_moreapps, 0);
        assertTrue(nextActivity().getDataString().startsWith("market://search?q=pub:"));
    }
}
