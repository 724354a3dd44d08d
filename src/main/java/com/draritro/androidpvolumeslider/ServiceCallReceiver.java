/*
 * Relays a broadcast to a service chosen by its action. action_floating_panel first closes system
 * dialogs and then targets floatingSliderService, and every other action targets
 * notificationActionService. The action and any extras are copied to the new intent, and API 26
 * and above use startForegroundService.
 */
package com.draritro.androidpvolumeslider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ServiceCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent actIntent;
        if (intent.getAction().equalsIgnoreCase("action_floating_panel")) {
            // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to dismiss open system dialogs such as
            // the notification shade.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            actIntent = new Intent(context, floatingSliderService.class);
        } else {
            actIntent = new Intent(context, notificationActionService.class);
        }

        actIntent.setAction(intent.getAction());
        Bundle extras = intent.getExtras();
        // An intent with no extras returns null here, so the copy is skipped.
        if (extras != null) {
            actIntent.putExtras(extras);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(actIntent);
        } else {
            context.startService(actIntent);
        }
    }
}
