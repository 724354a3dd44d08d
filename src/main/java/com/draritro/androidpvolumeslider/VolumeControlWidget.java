package com.draritro.androidpvolumeslider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Home-screen widget provider. Each update, and the first instance being added, rebuilds the
 * volume panel through VolumeNotification, which pushes its views to every widget instance.
 */
public class VolumeControlWidget extends AppWidgetProvider {

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        new VolumeNotification(context).showNotification(0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Called once, when the first widget instance is placed, and not for later ones.
        new VolumeNotification(context).showNotification(0);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }
}
