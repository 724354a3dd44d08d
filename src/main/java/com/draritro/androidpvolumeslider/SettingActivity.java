/*
 * Runs the settings screen. onCreate colours the system bars, sets the layout and calls initViews,
 * which binds each row, loads the switch states from MyApplication.preferences and makes this
 * activity the click listener for all of them. onClick dispatches by view id. A row click flips
 * its switch and falls through to the switch's case, so both paths write the same preference. Two
 * dialogs edit numbers: the screenshot timeout, entered in seconds but stored in milliseconds, and
 * a 0 to 1000 bar size that is saved and then previewed by a broadcast to ServiceCallReceiver.
 */
package com.draritro.androidpvolumeslider;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout rateView, suggestionsView, shareView, moreAppsView, ad2View;
    private ImageView ad1Image;
    private LinearLayout sizeView;
    private RelativeLayout longPressView, timeoutView, notificationView, playSoundView;
    private TextView timeoutText;
    private SwitchCompat longPressSwitch, notificationSwitch, playSoundSwitch;

    /**
     * Must run after setContentView. Otherwise findViewById returns null and the first
     * setOnClickListener call throws.
     */
    private void initViews() {
        ad2View = (LinearLayout) findViewById(R.id.viewAd2);
        ad2View.setOnClickListener(this);
        ad1Image = (ImageView) findViewById(R.id.imgAd1);
        ad1Image.setOnClickListener(this);

        sizeView = (LinearLayout) findViewById(R.id.viewSize);
        sizeView.setOnClickListener(this);

        longPressView = (RelativeLayout) findViewById(R.id.viewIsDisableOnLongPress);
        longPressView.setOnClickListener(this);
        longPressSwitch = (SwitchCompat) findViewById(R.id.chkIsDisableOnLongPress);
        longPressSwitch.setOnClickListener(this);
        // Defaults to true when the key has never been written.
        longPressSwitch.setChecked(MyApplication.preferences.getBoolean("isLongClickEnable", true));

        timeoutView = (RelativeLayout) findViewById(R.id.viewDurationForScreenshotTimeout);
        timeoutView.setOnClickListener(this);
        timeoutText = (TextView) findViewById(R.id.txtDurationForScreenshotTimeout);
        // The value is stored in milliseconds, and integer division shows whole seconds: 20000
        // shows as 20 and 2500 as 2.
        timeoutText.setText(" " + MyApplication.preferences.getInt("milisForScreenshot", 20000) / 1000);
        // The timeout row only applies while long press is enabled, so it is hidden otherwise.
        // onClick applies the same rule when the switch changes.
        if (longPressSwitch.isChecked()) {
            timeoutView.setVisibility(View.VISIBLE);
        } else {
            timeoutView.setVisibility(View.GONE);
        }

        notificationView = (RelativeLayout) findViewById(R.id.viewNotification);
        notificationView.setOnClickListener(this);
        notificationSwitch = (SwitchCompat) findViewById(R.id.chkNotification);
        notificationSwitch.setOnClickListener(this);
        notificationSwitch.setChecked(MyApplication.preferences.getBoolean("isShowNotification", true));

        playSoundView = (RelativeLayout) findViewById(R.id.viewPlaySound);
        playSoundView.setOnClickListener(this);
        playSoundSwitch = (SwitchCompat) findViewById(R.id.chkPlaySound);
        playSoundSwitch.setOnClickListener(this);
        playSoundSwitch.setChecked(MyApplication.preferences.getBoolean("isPlaySound", true));


        moreAppsView = (LinearLayout) findViewById(R.id.viewMoreApps);
        moreAppsView.setOnClickListener(this);
        rateView = (LinearLayout) findViewById(R.id.viewRate);
        rateView.setOnClickListener(this);
        shareView = (LinearLayout) findViewById(R.id.viewShare);
        shareView.setOnClickListener(this);
        suggestionsView = (LinearLayout) findViewById(R.id.viewSuggestions);
        suggestionsView.setOnClickListener(this);

        TextView versionText = (TextView) findViewById(R.id.txtVersion);
        // The checked NameNotFoundException is handled by ending the label with a question mark
        // instead of the version.
        try {
            String packageName = getApplicationContext().getPackageName();
            versionText.setText(getString(R.string.txt_Version) + getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText(getString(R.string.txt_Version) + "?");
        }
    }

    /**
     * Edits the screenshot timeout in seconds while storing milliseconds. OK saves the value and
     * updates timeoutText, and Cancel leaves the preference unchanged.
     */
    public void showTimeoutDialog() {
        final AlertDialog timeoutDialog = new AlertDialog.Builder(SettingActivity.this).create();
        timeoutDialog.setTitle("Timeout seconds for Screenshot");
        View v = LayoutInflater.from(SettingActivity.this).inflate(R.layout.input_layout, null, false);
        final EditText text = (EditText) v.findViewById(R.id.txtInput);
        // Prefills whole seconds from the stored milliseconds, for example 20 for the default
        // 20000.
        text.setText(MyApplication.preferences.getInt("milisForScreenshot", 20000) / 1000 + "");
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Asks the dialog window to keep the soft keyboard visible once the field gains
                // focus.
                if (hasFocus) {
                    timeoutDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        timeoutDialog.setView(v);
        timeoutDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int time;
                // An empty field saves nothing and the dialog just closes.
                if (text.getText().length() > 0) {
                    // Input longer than six characters is not parsed and becomes 1000 seconds. Six
                    // digits at most fits easily in an int for Integer.valueOf.
                    if (text.getText().length() > 6) {
                        time = 1000;
                    } else {
                        time = Integer.valueOf(text.getText().toString());
                    }
                    // Clamps to 1 to 100000 seconds: 0 saves 1 and 250000 saves 100000. The upper
                    // bound keeps time * 1000 at no more than 100000000, within int range.
                    if (time < 1) {
                        time = 1;
                    }
                    if (time > 100000) {
                        time = 100000;
                    }
                    // commit writes synchronously, so the preference holds the value before the
                    // row text changes.
                    MyApplication.preferences.edit().putInt("milisForScreenshot", time * 1000).commit();
                    timeoutText.setText("" + time);
                }
            }
        });
        timeoutDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                timeoutDialog.dismiss();
            }
        });
        // Not cancelable, so only OK or Cancel closes the dialog.
        timeoutDialog.setCancelable(false);
        timeoutDialog.show();
    }

    /**
     * Lets the user pick the floating bar size on a 0 to 1000 SeekBar that starts at the stored
     * value, 500 by default. OK saves the value and asks the floating panel for a preview, and
     * Cancel saves nothing.
     */
    public void showSizeDialog() {
        final AlertDialog sizeDialog = new AlertDialog.Builder(SettingActivity.this).create();
        sizeDialog.setTitle("Size");
        View v = LayoutInflater.from(SettingActivity.this).inflate(R.layout.transparency_layout, null, false);
        final SeekBar sizeBar = (SeekBar) v.findViewById(R.id.seekbarTransparency);
        sizeBar.setMax(1000);
        sizeBar.setProgress(MyApplication.preferences.getInt("sizeOfVerticalBar", 500));
        sizeDialog.setView(v);
        sizeDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values are committed synchronously before the broadcast, so whatever the
                // broadcast starts can read the new size.
                MyApplication.preferences.edit().putBoolean("issizechanged", true).commit();
                MyApplication.preferences.edit().putInt("sizeOfVerticalBar", sizeBar.getProgress()).commit();
                // An explicit broadcast to ServiceCallReceiver. For action_floating_panel, that
                // receiver closes system dialogs and starts floatingSliderService with these
                // extras copied over.
                Intent intent = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
                intent.setAction("action_floating_panel");
                intent.putExtra("args_control_id", 0);
                intent.putExtra("action_preview_only", true);
                sendBroadcast(intent);
            }
        });
        // The empty listener still supplies a Cancel button, which closes the dialog without
        // saving.
        sizeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        sizeDialog.setCancelable(false);
        sizeDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The row cases omit break on purpose. Each flips its switch and falls into the switch's
        // case, so tapping the row or the switch itself writes the preference from the switch's
        // current state.
        switch (v.getId()) {
            // Both ad views open the same package page.
            case R.id.viewAd2:
            case R.id.imgAd1:
                AppUtils.openAppPage("com.example.shotonlogofree", SettingActivity.this);
                break;
            case R.id.viewRate:
                AppUtils.openRateApp(this);
                // Records that the rate row was tapped.
                MyApplication.preferences.edit().putBoolean("isRateclicked", true).commit();
                break;
            case R.id.viewShare:
                AppUtils.shareApp(this);
                break;
            case R.id.viewSuggestions:
                AppUtils.openSuggestionEmail(this);
                break;
            case R.id.viewMoreApps:
                AppUtils.openMoreApps(this);
                break;
            case R.id.viewSize:
                showSizeDialog();
                break;
            case R.id.viewNotification:
                notificationSwitch.setChecked(!notificationSwitch.isChecked());
            case R.id.chkNotification:
                MyApplication.preferences.edit().putBoolean("isShowNotification", notificationSwitch.isChecked()).commit();
                // Reads back the value just committed, so the false default never applies here.
                // When it is on, the notification is built and shown with argument 0. When it is
                // off, the notification with the fixed id 954 is cancelled.
                if (MyApplication.preferences.getBoolean("isShowNotification", false)) {
                    VolumeNotification notification = new VolumeNotification(MyApplication.appContext);
                    notification.showNotification(0);
                } else {
                    VolumeNotification.cancelNotification(954);
                }
                break;
            case R.id.viewIsDisableOnLongPress:
                longPressSwitch.setChecked(!longPressSwitch.isChecked());
            case R.id.chkIsDisableOnLongPress:
                MyApplication.preferences.edit().putBoolean("isLongClickEnable", longPressSwitch.isChecked()).commit();
                // Mirrors the visibility rule in initViews. The early break skips the line that
                // hides the row.
                if (longPressSwitch.isChecked()) {
                    timeoutView.setVisibility(View.VISIBLE);
                    break;
                }
                timeoutView.setVisibility(View.GONE);
                break;
            case R.id.viewDurationForScreenshotTimeout:
                showTimeoutDialog();
                break;
            case R.id.viewPlaySound:
                playSoundSwitch.setChecked(!playSoundSwitch.isChecked());
            case R.id.chkPlaySound:
                MyApplication.preferences.edit().putBoolean("isPlaySound", playSoundSwitch.isChecked()).commit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor and setNavigationBarColor need API 21, and they only take effect with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusColor = getResources().getColor(R.color.colorPrimaryDark);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
            window.setNavigationBarColor(statusColor);
        }
        setContentView(R.layout.setting_layout);
        // Shows the up arrow in the action bar, which onOptionsItemSelected maps to back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.txt_settings);
        // Runs after setContentView, so every view initViews looks up already exists.
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up arrow behaves like the back button and closes this screen. Other items go to
            // the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
