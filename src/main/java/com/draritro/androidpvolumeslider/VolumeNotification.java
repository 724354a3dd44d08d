/*
 * Builds the volume panel as one RemoteViews and pushes it both to the ongoing status-bar
 * notification and to every VolumeControlWidget on the home screen. The constructor registers the
 * silent channel on Android O and later. showNotification calls applyColorsAndVisibility to tint
 * the icons and hide unselected streams based on stored preferences. It then wires each icon to a
 * broadcast to ServiceCallReceiver, and posts or cancels notification 954 depending on the
 * isShowNotification preference. The NotificationManager is fetched once from the application
 * context and cached in a static field shared by all instances and by the static helpers.
 */
package com.draritro.androidpvolumeslider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import android.support.v4.content.ContextCompat;

/**
 * Extends ContextWrapper so getString and getApplicationContext resolve against the context passed
 * in, while preferences and most resources are read through MyApplication's static fields instead.
 */
public class VolumeNotification extends ContextWrapper
{
    public VolumeNotification(Context base)
    {
        super(base);

        // createChannel repeats this version check itself, so calling it directly on older
        // releases is also harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    /**
     * Lights, vibration and sound are off so each refresh of the panel stays silent.
     * Calling this again with the same id is allowed, but the system keeps its existing settings
     * for a channel that already exists, so edits here reach only a channel that has not yet been
     * created.
     */
    public static void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The id string must match the channel id given to showNotification's builder and to
            // the service's foreground notification, because on O and later a notification is tied
            // to its channel by this id.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "com.draritro.androidpvolumeslider.notification",
                    "P VOLUME CONTROL CHANNEL", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);

            getNotificationManager().createNotificationChannel(notificationChannel);
        }
    }


    /**
     * Colours fall back to the resource colours when the preferences lack backColor or iconColor.
     * Each icon drawable is converted to a bitmap and tinted by AppUtils, then handed over with
     * setImageViewBitmap so the notification and widgets receive the coloured image. The close
     * icon is tinted like the others but is never affected by the toggle selection below.
     */
    private void applyColorsAndVisibility(RemoteViews views)
    {
        int backColor = MyApplication.preferences.getInt("backColor", ContextCompat.getColor(MyApplication.appContext, R.color.colorWhite));
        int iconColor = MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(MyApplication.appContext, R.color.colorGrayLight));

        // setInt invokes the named method by reflection on the view in the remote layout, so the
        // string must match a View method that takes a single int.
        views.setInt(R.id.viewMain, "setBackgroundColor", backColor);

        Bitmap bitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_ring));
        bitmap = AppUtils.tintBitmap(bitmap, iconColor);
        views.setImageViewBitmap(R.id.imgRing, bitmap);
        bitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_notification));
        bitmap = AppUtils.tintBitmap(bitmap, iconColor);
        views.setImageViewBitmap(R.id.imgNotification, bitmap);
        bitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_media));
        bitmap = AppUtils.tintBitmap(bitmap, iconColor);
        views.setImageViewBitmap(R.id.imgMedia, bitmap);
        bitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_alarm));
        bitmap = AppUtils.tintBitmap(bitmap, iconColor);
        views.setImageViewBitmap(R.id.imgAlarm, bitmap);
        bitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_system));
        bitmap = AppUtils.tintBitmap(bitmap, iconColor);
        views.setImageViewBitmap(R.id.imgSystem, bitmap);
        bitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_notif_incallvoice));
        bitmap = AppUtils.tintBitmap(bitmap, iconColor);
        views.setImageViewBitmap(R.id.imgInCallVoice, bitmap);
        bitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(MyApplication.appContext, R.drawable.icn_close));
        bitmap = AppUtils.tintBitmap(bitmap, iconColor);
        views.setImageViewBitmap(R.id.imgClose, bitmap);



        // The position of each name in volumebar_array decides which icon it controls: index 0 is
        // ring through index 5 for in-call voice. Reordering the array therefore moves the toggles
        // to different icons, and entries past index 5 are ignored by the switch.
        String[] volumeItems = getApplicationContext().getResources().getStringArray(R.array.volumebar_array);
        String selectedToggles = MyApplication.preferences.getString("SelectedToggles", "ALL");

        for(int i = 0; i < volumeItems.length; i++)
        {
            // The stored value "ALL", which is also the default when the preference is missing,
            // leaves every icon at the layout's own visibility. Otherwise each item is tested with
            // contains, a substring match on the stored string.
            if (!"ALL".equals(selectedToggles))
            {
                boolean isSelected = selectedToggles.contains(volumeItems[i]);
                switch(i)
                {
                    case 0:
                        setIconVisible(views, isSelected, R.id.imgRing);
                        break;

                    case 1:
                        setIconVisible(views, isSelected, R.id.imgNotification);
                        break;

                    case 2:
                        setIconVisible(views, isSelected, R.id.imgMedia);
                        break;

                    case 3:
                        setIconVisible(views, isSelected, R.id.imgAlarm);
                        break;

                    case 4:
                        setIconVisible(views, isSelected, R.id.imgSystem);
                        break;

                    case 5:
                        setIconVisible(views, isSelected, R.id.imgInCallVoice);
                        break;
                }
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden icons give up their space and the remaining ones
     * close up in the layout.
     */
    private void setIconVisible(RemoteViews views, boolean isVisible, int viewId)
    {
        if(!isVisible)
            views.setViewVisibility(viewId, View.GONE);
        else
            views.setViewVisibility(viewId, View.VISIBLE);
    }

    /**
     * Filled lazily on first use and then shared by every instance, the static helpers and the
     * service.
     */
    private static NotificationManager notificationManager;

    public static NotificationManager getNotificationManager()
    {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)MyApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Takes any notification id; the panel itself uses 954, and cancelling an id that is not
     * currently showing has no effect.
     */
    public static void cancelNotification(int notificationId) {

        getNotificationManager().cancel(notificationId);
    }

    /**
     * selChannel is the control index chosen by the caller, 0–6 in the service. It is added to
     * each PendingIntent request code and becomes the panel's selected control. Every call builds
     * a fresh RemoteViews, so each refresh redraws the whole panel from the current preferences.
     */
    public void showNotification(int selChannel)
    {
        RemoteViews volume_controls_notification = new RemoteViews(MyApplication.appContext.getPackageName(), R.layout.volume_controls_notification);
        applyColorsAndVisibility(volume_controls_notification);


        // Differs from the ring icon's intent only in the extra action_closeit_notification flag
        // and in its request code.
        Intent close_notification = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        close_notification.setAction("action_floating_panel");
        close_notification.putExtra("args_control_id", 0);
        close_notification.putExtra("action_closeit_notification", true);
        // Request codes are spaced 10000 apart per icon and offset by selChannel, so each icon
        // gets its own PendingIntent. The intents differ only in extras, which Intent.filterEquals
        // ignores, so with a shared code FLAG_UPDATE_CURRENT would overwrite one icon's extras
        // with another's. For example, selChannel 2 gives 270002 for close and 192002 for ring.
        volume_controls_notification.setOnClickPendingIntent(R.id.imgClose,
                PendingIntent.getBroadcast(MyApplication.appContext, 270000+selChannel, close_notification, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent inCallVoice_notification = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        inCallVoice_notification.setAction("action_floating_panel");
        inCallVoice_notification.putExtra("args_control_id", 5);
        volume_controls_notification.setOnClickPendingIntent(R.id.imgInCallVoice,
                PendingIntent.getBroadcast(MyApplication.appContext, 250000+selChannel, inCallVoice_notification, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent imgSystem_notification = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        imgSystem_notification.setAction("action_floating_panel");
        imgSystem_notification.putExtra("args_control_id", 4);
        volume_controls_notification.setOnClickPendingIntent(R.id.imgSystem,
                PendingIntent.getBroadcast(MyApplication.appContext, 240000+selChannel, imgSystem_notification, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent imgAlarm_notification = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        imgAlarm_notification.setAction("action_floating_panel");
        imgAlarm_notification.putExtra("args_control_id", 3);
        volume_controls_notification.setOnClickPendingIntent(R.id.imgAlarm,
                PendingIntent.getBroadcast(MyApplication.appContext, 230000+selChannel, imgAlarm_notification, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent imgMedia_notification = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        imgMedia_notification.setAction("action_floating_panel");
        imgMedia_notification.putExtra("args_control_id", 2);
        volume_controls_notification.setOnClickPendingIntent(R.id.imgMedia,
                PendingIntent.getBroadcast(MyApplication.appContext, 220000+selChannel, imgMedia_notification, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent imgNotification_notification = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        imgNotification_notification.setAction("action_floating_panel");
        imgNotification_notification.putExtra("args_control_id", 1);
        volume_controls_notification.setOnClickPendingIntent(R.id.imgNotification,
                PendingIntent.getBroadcast(MyApplication.appContext, 210000+selChannel, imgNotification_notification, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent imgRing_notification = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        imgRing_notification.setAction("action_floating_panel");
        imgRing_notification.putExtra("args_control_id", 0);
        volume_controls_notification.setOnClickPendingIntent(R.id.imgRing,
                PendingIntent.getBroadcast(MyApplication.appContext, 190000+selChannel, imgRing_notification, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent mainContent = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        mainContent.setAction("action_floating_panel");
        mainContent.putExtra("args_control_id", selChannel);
        mainContent.putExtra("snoozed_selected", 1);
        PendingIntent.getBroadcast(MyApplication.appContext, 110000+selChannel, mainContent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A one-element pattern holds only the initial delay and no on-time, so it requests no
        // vibration where the builder's setting applies.
        long[] vibratePattern = { 0 };



        boolean isShowNotif = MyApplication.preferences.getBoolean("isShowNotification", true);
        if(isShowNotif)
        {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(MyApplication.appContext, "com.draritro.androidpvolumeslider.notification");
            builder.setSmallIcon(R.drawable.icn_status_11);
            // The same RemoteViews serves the expanded, collapsed and heads-up layouts, so the
            // panel looks identical in all three.
            builder.setCustomBigContentView(volume_controls_notification);
            builder.setCustomContentView(volume_controls_notification);
            builder.setCustomHeadsUpContentView(volume_controls_notification);
            builder.setAutoCancel(false);
            // PRIORITY_MAX matters only before O; from O on, the channel's IMPORTANCE_DEFAULT
            // decides how the notification is shown.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setVibrate(vibratePattern);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.app_subtitle));
            // Ongoing together with setAutoCancel(false) keeps the panel in the shade when it is
            // tapped or swiped; it is removed through cancelNotification(954).
            builder.setOngoing(true);

            // 954 is also the id that notificationActionService cancels for
            // action_stop_notification, so the two must stay in step.
            getNotificationManager().notify(954, builder.build());
        }
        else
        {
            // Turning the preference off clears any panel already posted, yet the widgets below
            // are still refreshed.
            cancelNotification(954);
        }

        // Runs after notify has already sent the views, so the notification keeps its close icon
        // while the widgets updated below get none.
        volume_controls_notification.setViewVisibility(R.id.imgClose, View.GONE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MyApplication.appContext);
        // getAppWidgetIds returns an empty array when no widget is placed, and the loop then does
        // nothing.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName( MyApplication.appContext, VolumeControlWidget.class));

        for (int updateId : widgetIds) {
            AppWidgetManager.getInstance(MyApplication.appContext).updateAppWidget(updateId, volume_controls_notification);
        }
    }
}
