/*
 * Checks what the app shows outside its activities. This covers the statics and notification
 * channel set at start, and notification 954, whose RemoteViews TestSupport.panel inflates as the
 * shade would. It also covers the icons' taps and the home-screen widget built from the same
 * layout. Tests store preferences first and then call showNotification, so the panel is built from
 * them. Clicks on inflated views start services only after the main looper is idled.
 */
package com.draritro.androidpvolumeslider;

import static com.draritro.androidpvolumeslider.TestSupport.app;
import static com.draritro.androidpvolumeslider.TestSupport.notifications;
import static com.draritro.androidpvolumeslider.TestSupport.panel;
import static com.draritro.androidpvolumeslider.TestSupport.runService;
import static com.draritro.androidpvolumeslider.TestSupport.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** App start, the notification panel, its icons and the widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationPanelTest {

    @Test
    public void appStartSetsStaticsAndCreatesTheChannel() {
        // The application Robolectric creates for each test is expected to have stored itself and
        // its preferences in MyApplication's statics, and to have created the panel's channel.
        assertSame(app(), MyApplication.appContext);
        assertNotNull(MyApplication.preferences);
        assertNotNull(VolumeNotification.getNotificationManager().getNotificationChannel("com.draritro.androidpvolumeslider.notification"));
    }

    @Test
    public void panelIsColouredAndShowsOnlyTheSelectedToggles() {
        // Toggle names are joined by "~", and only Ring and Media are chosen; commit writes at
        // once, so the panel built next reads them.
        MyApplication.preferences.edit().putString("SelectedToggles", "Ring~Media")
                .putInt("backColor", Color.BLUE).putInt("iconColor", Color.RED).commit();
        new VolumeNotification(app()).showNotification(0);

        assertEquals("com.draritro.androidpvolumeslider.notification", notifications().getNotification(954).getChannelId());
        View panel = panel();
        // The panel root's background is expected to be a plain ColorDrawable of backColor.
        assertEquals(Color.BLUE, ((ColorDrawable) panel.findViewById(R.id.viewMain).getBackground()).getColor());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imgRing).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imgMedia).getVisibility());
        // Toggles missing from SelectedToggles must be GONE rather than INVISIBLE, so they take no
        // room in the row.
        for (int gone : new int[]{R.id.imgNotification, R.id.imgAlarm, R.id.imgSystem, R.id.imgInCallVoice}) {
            assertEquals(View.GONE, panel.findViewById(gone).getVisibility());
        }
        // the icon's own pixels take the icon colour, its see-through parts stay clear
        ImageView ring = panel.findViewById(R.id.imgRing);
        // NATIVE graphics mode on the class gives real bitmap pixels, so the icon's colouring can
        // be read back.
        android.graphics.Bitmap icon = ((BitmapDrawable) ring.getDrawable()).getBitmap();
        // (10, mid-height) is taken to fall on the drawn glyph and (0, 0) on a clear corner; alpha
        // 0 there shows that only opaque pixels were coloured.
        assertEquals(Color.RED, icon.getPixel(10, icon.getHeight() / 2));
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
    }

    @Test
    public void panelIsCancelledWhenSwitchedOff() {
        new VolumeNotification(app()).showNotification(0);
        // Turning the preference off and showing again must remove the earlier post, not just skip
        // posting a new one.
        MyApplication.preferences.edit().putBoolean("isShowNotification", false).commit();
        new VolumeNotification(app()).showNotification(0);
        assertNull(notifications().getNotification(954));
    }

    @Test
    public void iconTapStartsTheFloatingPanelForItsStream() throws Exception {
        new VolumeNotification(app()).showNotification(0);
        // The alarm icon maps to control id 3, checked below; the idle lets the queued click start
        // the service.
        panel().findViewById(R.id.imgAlarm).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent start = startedService(floatingSliderService.class);
        assertEquals(3, start.getIntExtra("args_control_id", -1));
    }

    @Test
    public void closeIconCancelsThePanelAndRemembersIt() {
        new VolumeNotification(app()).showNotification(0);
        panel().findViewById(R.id.imgClose).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The close tap only starts floatingSliderService, so the test runs it itself. The service
        // must then cancel 954, store false for the switch, which defaults to true here, and stop
        // itself.
        floatingSliderService service = runService(floatingSliderService.class, startedService(floatingSliderService.class));
        assertNull(notifications().getNotification(954));
        assertFalse(MyApplication.preferences.getBoolean("isShowNotification", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void firstWidgetPostsThePanelAndGetsItsViews() {
        // createWidget binds a widget that uses the panel's own layout; ACTION_APPWIDGET_ENABLED
        // must post the panel and push views to this widget.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app())).createWidget(VolumeControlWidget.class, R.layout.volume_controls_notification);
        new VolumeControlWidget().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

        assertNotNull(notifications().getNotification(954));
        View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
        // The widget copy is expected to hide the close icon but keep the toggle icons drawn.
        assertEquals(View.GONE, widget.findViewById(R.id.imgClose).getVisibility());
        assertNotNull(((ImageView) widget.findViewById(R.id.imgRing)).getDrawable());
    }

    @Test
    public void updateBroadcastGivesALaterWidgetThePanelsIconsAndTaps() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        shadowOf(widgets).createWidget(VolumeControlWidget.class, R.layout.volume_controls_notification);
        new VolumeControlWidget().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // The second widget gets its views only through an UPDATE broadcast that names its id
        // alone.
        int second = shadowOf(widgets).createWidget(VolumeControlWidget.class, R.layout.volume_controls_notification);
        new VolumeControlWidget().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{second}));

        View widget = shadowOf(widgets).getViewFor(second);
        assertNotNull(((ImageView) widget.findViewById(R.id.imgMedia)).getDrawable());
        // Media maps to control id 2, the same id the action service treats as the music stream.
        widget.findViewById(R.id.imgMedia).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, startedService(floatingSliderService.class).getIntExtra("args_control_id", -1));
    }
}
