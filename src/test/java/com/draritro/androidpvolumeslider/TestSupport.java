package com.draritro.androidpvolumeslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.WindowManagerImpl;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: the app's context, the services the app started, its overlay windows, the
 * posted panel and the latest dialog.
 */
class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The service start the app asked for last, checked to be for the given class. */
    static Intent startedService(Class<? extends Service> serviceClass) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service was started", intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the service as Android runs a started one: onCreate, then onStartCommand. */
    static <T extends Service> T runService(Class<T> serviceClass, Intent intent) {
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /** The floating panel's window, or null when none is on screen. */
    static View overlay() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.findViewById(R.id.viewTop) != null) {
                return view;
            }
        }
        return null;
    }

    /** Posted notification 954's views, inflated as the shade would show them. */
    static View panel() {
        RemoteViews views = notifications().getNotification(954).contentView;
        return views.apply(app(), new FrameLayout(app()));
    }

    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The views of the given type under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        advance(0);
    }

    /** Taps the row, types the input into its dialog's txtInput and presses OK. */
    static void answer(View row, String input) {
        row.performClick();
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.txtInput)).setText(input);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps the row, moves its dialog's seekbarTransparency bar to progress and presses OK. */
    static void slide(View row, int progress) {
        row.performClick();
        AlertDialog dialog = latestDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekbarTransparency)).setProgress(progress);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * While refuse is set, adding a window fails as it does on a device that does not allow the
     * overlay; Robolectric itself accepts every window.
     */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        static boolean refuse;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (refuse) {
                throw new WindowManager.BadTokenException("permission denied for window type");
            }
            super.addView(view, params);
        }
    }
}
