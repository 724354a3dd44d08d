/*
 * Keeps process-wide static state, filled once in onCreate: the application context and the
 * default SharedPreferences, which other classes read through these fields. It also creates the
 * notification channel at startup.
 */
package com.draritro.androidpvolumeslider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyApplication extends Application {
    public static SharedPreferences preferences;
    public static Activity currentActivity;
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        VolumeNotification.createChannel();
    }
}
