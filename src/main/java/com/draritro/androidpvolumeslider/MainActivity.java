/*
 * Settings screen for a volume-panel app: it reads stored preferences into its views, turns each
 * tap into a dialog or a direct preference write, and then pushes the change out. Almost every
 * view registers this activity as its click listener, and the single onClick routes each view id
 * to a handler. Changes reach the notification through panelController.showNotification(0), and
 * reach the floating panel through a preview broadcast to ServiceCallReceiver. Overlay permission
 * and accessibility state are re-read whenever a system settings screen returns. onCreate must
 * call setContentView before initViews, and initViews must assign every view before
 * refreshPermissionState reads them.
 */
package com.draritro.androidpvolumeslider;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;

/**
 * One activity serves as the color picker callback, the click handler for every settings view, and
 * the navigation drawer listener, so each callback reads and writes the same view fields.
 */
public class MainActivity extends AppCompatActivity implements ColorPickerDialogListener, View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    private RelativeLayout knobLayout, closeOnTapLayout, animationLayout;
    private RadioButton knobRadio, normalRadio, androidPStyleRadio;
    private TextView panelDurationText, sliderText;
    private RelativeLayout normalLayout, androidPStyleLayout;
    private SwitchCompat accessibilitySwitch, systemOverlaySwitch, animationSwitch, closeOnTapSwitch;
    private CardView overlayPermissionCard, accessibilityCard;
    private Snackbar snackbar;
    /**
     * Built in onCreate before initViews runs. Click handlers, dialog buttons and
     * onCreateOptionsMenu call showNotification(0) on it so the notification is rebuilt with the
     * newly stored colors and toggles.
     */
    private VolumeNotification panelController;

    private LinearLayout selectedTogglesLayout, chooseSliderLayout, sliderPositionLayout, transparencyLayout;
    private DrawerLayout drawerLayout;
    /**
     * Brings the permission card, the accessibility switch and the slider chooser in line with the
     * live system state. It runs at the end of initViews, when the accessibility dialog is
     * cancelled, and from onActivityResult, so every view it touches must already be assigned.
     */
    private void refreshPermissionState() {
        // Settings.canDrawOverlays only exists from API 23 (M), so older versions skip the check
        // and simply hide the card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MyApplication.appContext)) {
            // The keyframes shake the card sideways with shrinking swings (25, 15, 6) over 2000 ms
            // and end at 0, so the card returns to its normal position.
            ObjectAnimator animator = ObjectAnimator.ofFloat(overlayPermissionCard, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
            animator.setDuration(2000);
            animator.start();
            // The snackbar is anchored to toggleStyleLayout, which initViews assigns before it
            // calls this method.
            snackbar = Snackbar.make(toggleStyleLayout, getString(R.string.txt_floatingPermission), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        else overlayPermissionCard.setVisibility(View.GONE);

        // The switch mirrors whether the service is really running, not a stored flag. If the user
        // backs out of accessibility settings without changing anything, this puts the switch back
        // to the true state. The slider chooser and its divider show only while the service is
        // enabled.
        if (!AppUtils.isAccessibilityServiceEnabled(getApplicationContext())) {
            accessibilitySwitch.setChecked(false);
            dividerView.setVisibility(View.GONE);
            chooseSliderLayout.setVisibility(View.GONE);
        }
        else {
            accessibilitySwitch.setChecked(true);
            dividerView.setVisibility(View.VISIBLE);
            chooseSliderLayout.setVisibility(View.VISIBLE);
        }
    }
    private LinearLayout adLayout;

    /**
     * Looks up each settings view, registers this activity as its click listener, and fills
     * switches, radios, labels and color previews from preferences. It needs setContentView to
     * have run first.
     */
    private void initViews() {
        adLayout = findViewById(R.id.viewAd2);
        adLayout.setOnClickListener(this);

        knobRadio = findViewById(R.id.rdKnob);
        knobRadio.setOnClickListener(this);
        knobLayout = findViewById(R.id.viewKnob);
        knobLayout.setOnClickListener(this);

        dividerView = findViewById(R.id.viewDivider1);

        chooseSliderLayout = findViewById(R.id.viewChooseSlider);
        chooseSliderLayout.setOnClickListener(this);
        sliderText = findViewById(R.id.txtSlider);

        transparencyLayout = findViewById(R.id.viewTransparency);
        transparencyLayout.setOnClickListener(this);

        // The stored sliderIndex is used directly as an index into this array, so it has to stay
        // within the array's length.
        sliderNames = getApplicationContext().getResources().getStringArray(R.array.slider_array);
        sliderText.setText(getString(R.string.txt_ChooseSlider)+": "+sliderNames[MyApplication.preferences.getInt("sliderIndex", 0)]);

        closeOnTapLayout = findViewById(R.id.viewCloseOnTap);
        closeOnTapLayout.setOnClickListener(this);
        closeOnTapSwitch = findViewById(R.id.switchCloseOnTap);
        closeOnTapSwitch.setOnClickListener(this);

        animationLayout = findViewById(R.id.viewAnimation);
        animationLayout.setOnClickListener(this);
        animationSwitch = findViewById(R.id.switchAnimation);
        animationSwitch.setOnClickListener(this);
        // Both switches default to on when nothing is stored yet.
        animationSwitch.setChecked(MyApplication.preferences.getBoolean("animateOnPanel", true));
        closeOnTapSwitch.setChecked(MyApplication.preferences.getBoolean("isCloseOnTap", true));

        overlayPermissionCard = findViewById(R.id.viewOverlayPermission);
        overlayPermissionCard.setOnClickListener(this);
        systemOverlaySwitch = findViewById(R.id.chkSystemOverlay);
        systemOverlaySwitch.setOnClickListener(this);

        accessibilityCard = findViewById(R.id.viewAccessibility);
        accessibilityCard.setOnClickListener(this);

        accessibilitySwitch = findViewById(R.id.chkAccessibility);
        accessibilitySwitch.setOnClickListener(this);

        normalLayout = findViewById(R.id.viewNormal);
        normalLayout.setOnClickListener(this);
        androidPStyleLayout = findViewById(R.id.viewAndroidPStyle);
        androidPStyleLayout.setOnClickListener(this);
        normalRadio = findViewById(R.id.rdNormal);
        normalRadio.setOnClickListener(this);
        androidPStyleRadio = findViewById(R.id.rdAndroidPStyle);
        androidPStyleRadio.setOnClickListener(this);
        // seekbarTypeIndex 0 means the Android P style and 1 means normal. The default of 0 checks
        // the P style radio on first launch.
        if (MyApplication.preferences.getInt("seekbarTypeIndex", 0) == 0){
            androidPStyleRadio.setChecked(true);
            normalRadio.setChecked(false);
        }
        else {
            androidPStyleRadio.setChecked(false);
            normalRadio.setChecked(true);
        }

        // The full list of toggle names offered by showToggleDialog. Those same names are also
        // what gets stored in the SelectedToggles string.
        toggleNames = getApplicationContext().getResources().getStringArray(R.array.volumebar_array);
        selectedTogglesLayout = findViewById(R.id.viewSelectedToggles);
        selectedTogglesLayout.setOnClickListener(this);

        panelDurationText = findViewById(R.id.txtPanelDuration);

        iconColorPreview = findViewById(R.id.imgIconColorPreview);
        resetIconColorButton = findViewById(R.id.imgResetIconColor);
        resetIconColorButton.setOnClickListener(this);

        iconColorPreviewPanel = findViewById(R.id.imgIconColorPreviewPanel);
        resetIconColorPanelButton = findViewById(R.id.imgResetIconColorPanel);
        resetIconColorPanelButton.setOnClickListener(this);

        backColorPreviewPanel = findViewById(R.id.imgBackColorPreviewPanel);
        resetBackColorPanelButton = findViewById(R.id.imgResetBackColorPanel);
        resetBackColorPanelButton.setOnClickListener(this);

        backColorPanelLayout = findViewById(R.id.viewBackColorPanel);
        backColorPanelLayout.setOnClickListener(this);
        backColorPreview = findViewById(R.id.imgBackColorPreview);
        resetBackColorButton = findViewById(R.id.imgResetBackColor);
        resetBackColorButton.setOnClickListener(this);

        toggleStyleLayout = findViewById(R.id.viewToggleStyle);
        toggleStyleLayout.setOnClickListener(this);

        backColorLayout = findViewById(R.id.viewBackColor);
        backColorLayout.setOnClickListener(this);

        toggleColorLayout = findViewById(R.id.viewToggleColor);
        toggleColorLayout.setOnClickListener(this);

        toggleColorPanelLayout = findViewById(R.id.viewToggleColorPanel);
        toggleColorPanelLayout.setOnClickListener(this);

        sliderPositionLayout = findViewById(R.id.viewSliderPosition);
        sliderPositionLayout.setOnClickListener(this);

        panelDurationLayout = findViewById(R.id.viewPanelDuration);
        panelDurationLayout.setOnClickListener(this);

        // These defaults (white background, light gray icon) match the ones used in
        // onColorSelected, the reset buttons and the color pickers, so a preview always shows what
        // is actually in effect.
        AppUtils.setPreviewColor(backColorPreview,MyApplication.preferences.getInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)));
        AppUtils.setPreviewColor(backColorPreviewPanel,MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)));
        AppUtils.setPreviewColor(iconColorPreview, MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)));
        AppUtils.setPreviewColor(iconColorPreviewPanel, MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)));
        // Panel auto-hide time in seconds, 5 when unset. showPanelDurationDialog reads and writes
        // the same key.
        panelDurationText.setText(""+MyApplication.preferences.getInt("PanelDurationSeconds",5));

        // Called last because it reads dividerView, chooseSliderLayout, overlayPermissionCard,
        // accessibilitySwitch and toggleStyleLayout, all assigned above.
        refreshPermissionState();
    }

    private LinearLayout toggleStyleLayout;
    private RelativeLayout toggleColorLayout, backColorLayout, backColorPanelLayout, toggleColorPanelLayout;
    private ImageView resetIconColorButton, resetIconColorPanelButton, resetBackColorButton, iconColorPreview, iconColorPreviewPanel, backColorPreview, backColorPreviewPanel, resetBackColorPanelButton;
    private RelativeLayout panelDurationLayout;
    /**
     * Works out the seekbar type from normalRadio alone, stores it, and then sets both radios from
     * the stored value so exactly one stays checked. Finally it asks the floating panel to show a
     * preview.
     */
    private void applySeekbarType() {
        // commit writes synchronously, so the getInt just below already sees the new value.
        if (normalRadio.isChecked())  MyApplication.preferences.edit().putInt("seekbarTypeIndex", 1).commit();
        else MyApplication.preferences.edit().putInt("seekbarTypeIndex", 0).commit();

        if (MyApplication.preferences.getInt("seekbarTypeIndex", 0) == 0){
            androidPStyleRadio.setChecked(true);
            normalRadio.setChecked(false);
        }
        else {
            androidPStyleRadio.setChecked(false);
            normalRadio.setChecked(true);
        }
        // A broadcast to ServiceCallReceiver with control id 0 and the preview flag. The slider
        // position and transparency dialogs send the same intent after they store their values.
        Intent svc = new Intent(MyApplication.appContext,ServiceCallReceiver.class);
        svc.setAction("action_floating_panel");
        svc.putExtra("args_control_id", 0);
        svc.putExtra("action_preview_only", true);
        sendBroadcast(svc);
    }

    private View dividerView;

    /**
     * By the time this runs, onClick has already flipped the switch to the state the user asked
     * for. That is why the message depends on isChecked: one text for enabling, another for
     * disabling.
     */
    private void showAccessibilityDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.txt_replacevolumekeys));

        // Setting Dialog Message
        alertDialog.setMessage(accessibilitySwitch.isChecked()?R.string.accessibility_service_description:R.string.accessibility_service_disable_message);

        // Setting Icon to Dialog
        alertDialog.setIcon(R.mipmap.ic_launcher);

        // Setting Positive Button
        alertDialog.setPositiveButton(getString(R.string.txt_Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // The request code is never checked. onActivityResult refreshes the
                        // permission state for any returning screen, so the switch reflects
                        // whatever the user did in settings.
                        startActivityForResult(intent, 1006);
                    }
                });

        // Setting Negative Button
        alertDialog.setNegativeButton(getString(R.string.txt_Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling resets the switch to the real service state, which undoes the
                        // flip made before the dialog opened.
                        refreshPermissionState();
                    }
                });
        alertDialog.show();
    }

    private String[] sliderNames;
    /**
     * Each choice in the list is stored right away and the label is updated, so the choice stays
     * even if the dialog is closed without OK. OK only dismisses the dialog.
     */
    private void showSliderDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setIcon(R.mipmap.ic_launcher);

        alertDialog.setTitle(getString(R.string.txt_ChooseSlider));

        alertDialog.setSingleChoiceItems(getApplicationContext().getResources().getStringArray(R.array.slider_array), MyApplication.preferences.getInt("sliderIndex", 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.preferences.edit().putInt("sliderIndex", which).commit();
                // The label is rebuilt from the stored index rather than from which, so it always
                // shows what is actually saved.
                sliderText.setText(getString(R.string.txt_ChooseSlider)+": "+sliderNames[MyApplication.preferences.getInt("sliderIndex", 0)]);
            }
        });

        // Setting Positive Button
        alertDialog.setPositiveButton(getString(R.string.txt_Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Position index defaults to 2. Each tap is stored right away, but the floating panel preview
     * is only sent when OK is pressed.
     */
    private void showSliderPositionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(getString(R.string.txt_selectPosition));


        alertDialog.setSingleChoiceItems(getApplicationContext().getResources().getStringArray(R.array.sliderPosition_array), MyApplication.preferences.getInt("sliderPositionIndex", 2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.preferences.edit().putInt("sliderPositionIndex", which).commit();
            }
        });

        // Setting Positive Button
        alertDialog.setPositiveButton(getString(R.string.txt_Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent svc = new Intent(MyApplication.appContext,ServiceCallReceiver.class);
                        svc.setAction("action_floating_panel");
                        svc.putExtra("args_control_id", 0);
                        svc.putExtra("action_preview_only", true);
                        sendBroadcast(svc);
                    }
                });
        alertDialog.show();
    }

    /**
     * Rebuilt every time the toggle dialog opens. The dialog's click listener updates it, so it
     * holds the current checkbox state while the dialog is on screen.
     */
    boolean[] toggleSelected;
    private String[] toggleNames;
    private void showToggleDialog() {
        toggleSelected = new boolean[toggleNames.length];
        // The stored value is either "ALL" (the default, meaning every toggle is selected) or the
        // chosen names joined by "~".
        String selectedToggles = MyApplication.preferences.getString("SelectedToggles", "ALL");
        for (int i = 0; i < toggleNames.length; i++) {
            if ("ALL".equals(selectedToggles)) {
                toggleSelected[i] = true;
            } else {
                // A toggle counts as selected when its name appears anywhere inside the stored
                // string.
                if (selectedToggles.contains(toggleNames[i])) {
                    toggleSelected[i] = true;
                } else {
                    toggleSelected[i] = false;
                }
            }
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Select");
        alertDialog.setMultiChoiceItems(toggleNames, toggleSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                // Each click rebuilds the whole string from the array. For example, names [A, B,
                // C] with only B and C checked give "B~C~", which is trimmed to "B~C". With
                // nothing checked, an empty string is stored.
                toggleSelected[which] = isChecked;
                String currentlySelectedToggleNames = "";
                for (int j = 0; j < toggleNames.length; j++) {
                    if (toggleSelected[j]) {
                        currentlySelectedToggleNames = currentlySelectedToggleNames + toggleNames[j] + "~";
                    }

                }
                if (currentlySelectedToggleNames.endsWith("~")) {
                    currentlySelectedToggleNames = currentlySelectedToggleNames.substring(0, currentlySelectedToggleNames.length() - 1);
                }
                // Saved on every click with no cancel option. OK only rebuilds the notification
                // with the new selection.
                MyApplication.preferences.edit().putString("SelectedToggles", currentlySelectedToggleNames).commit();
            }
        });
        alertDialog.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                panelController.showNotification(0);
            }
        });

        alertDialog.show();
    }

    /**
     * Required by ColorPickerDialogListener. Nothing needs to happen when a picker closes without
     * a selection.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }
    /**
     * The dialog ids match the ones set in onClick: 1001 and 1002 are the notification background
     * and icon colors, and 1004 and 1005 are the panel ones. Only the notification colors rebuild
     * the notification right away. Any other id is ignored.
     */
    @Override
    public void onColorSelected(final int dialogId, final int color) {
        switch (dialogId) {
            case 1001:
                MyApplication.preferences.edit().putInt("backColor", color).commit();
                AppUtils.setPreviewColor(backColorPreview,MyApplication.preferences.getInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)));
                panelController.showNotification(0);
                break;
            case 1002:
                MyApplication.preferences.edit().putInt("iconColor", color).commit();
                AppUtils.setPreviewColor(iconColorPreview, MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)));
                panelController.showNotification(0);
                break;
            case 1004:
                MyApplication.preferences.edit().putInt("backColorPanel", color).commit();
                AppUtils.setPreviewColor(backColorPreviewPanel,MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)));
                break;
            case 1005:
                MyApplication.preferences.edit().putInt("iconColorPanel", color).commit();
                AppUtils.setPreviewColor(iconColorPreviewPanel, MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)));
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.nav_sendsuggestion) {
            AppUtils.openSuggestionEmail(this);

        } else if (id == R.id.nav_rateus) {
            AppUtils.openRateApp(this);

        } else if (id == R.id.nav_share) {
            AppUtils.shareApp(this);
        } else if (id == R.id.nav_moreapps) {
            AppUtils.openMoreApps(this);
        }
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * From API 24 (N) on, if Do Not Disturb policy access is not yet granted, asks the user to
     * open the system page where it is granted. The dialog is built on
     * MyApplication.currentActivity, which onCreate sets before calling this.
     */
    public void requestNotificationPolicyAccess() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                // Not cancelable, so the user has to pick OK or Cancel. Cancel does nothing, and
                // the check runs again on the next onCreate.
                new AlertDialog.Builder(MyApplication.currentActivity)
                        .setMessage(getString(R.string.txt_donotdisturbPermission) + " " + getString(R.string.app_name) + ".")
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.txt_Ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(
                                                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton(getString(R.string.txt_Cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .show();
            }
        }
    }

    /**
     * Empty input leaves the stored value unchanged. More than 6 characters stores 1000, anything
     * below 1 is raised to 1, and anything above 100000 is capped there. For example, "0" stores 1
     * and "1234567" stores 1000. The label is updated only when a value is stored.
     */
    public void showPanelDurationDialog() {
        // The dialog is created first and its buttons are set afterward, because the listeners
        // need the final dialog reference to dismiss it and change its window.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.txt_AutoHidePanel));
        View view = LayoutInflater.from(this).inflate(R.layout.input_layout, null, false);
        final EditText text = view.findViewById(R.id.txtInput);
        // The field starts with the stored value, or 5 when unset, so pressing OK without editing
        // stores the same number again.
        text.setText(""+MyApplication.preferences.getInt("PanelDurationSeconds",5));
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forces the soft keyboard to show as soon as the field gets focus.
                if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (text.getText().length()>0) {
                    int newDuration;
                    if (text.getText().length()>6) newDuration = 1000;
                    else  newDuration = Integer.valueOf(text.getText().toString());
                    if (newDuration < 1) newDuration = 1;
                    if (newDuration > 100000) newDuration = 100000;
                    MyApplication.preferences.edit().putInt("PanelDurationSeconds", newDuration).commit();
                    panelDurationText.setText(""+newDuration);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so a tap outside or the back key cannot close it. Only OK or Cancel can.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The seekbar runs from 0 to 100 and starts at the stored transparency, or 100 when unset. The
     * value is only stored, and the panel preview only sent, when OK is pressed. Cancel leaves the
     * stored value alone.
     */
    public void showTransparencyDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.txt_Transparency));
        View view = LayoutInflater.from(this).inflate(R.layout.transparency_layout, null, false);
        final SeekBar transparencySeekBar = view.findViewById(R.id.seekbarTransparency);
        transparencySeekBar.setMax(100);
        transparencySeekBar.setProgress(MyApplication.preferences.getInt("transparency", 100));
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MyApplication.preferences.edit().putInt("transparency", transparencySeekBar.getProgress()).commit();
                Intent svc = new Intent(MyApplication.appContext,ServiceCallReceiver.class);
                svc.setAction("action_floating_panel");
                svc.putExtra("args_control_id", 0);
                svc.putExtra("action_preview_only", true);
                sendBroadcast(svc);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshPermissionState();
    }

    /**
     * Nothing in this class resets it, so after the ad screen has been shown once, every later
     * back press on this activity instance leaves.
     */
    private boolean exitAdShown = false;
    // The first back press opens the ad screen; the next one leaves the activity.
    @Override
    public void onBackPressed() {
        if (exitAdShown)
            super.onBackPressed();
        else {
            exitAdShown = true;
            Intent intent = new Intent(this, BubbleAdActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // A card and its own switch or radio often share one case, so tapping either one has the
        // same effect.
        switch (view.getId()) {
            case R.id.viewOverlayPermission:
            case R.id.chkSystemOverlay:
                // Opens the overlay permission page for this package. It is only available from
                // API 23 (M), so on older versions the tap does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
                    startActivityForResult(intent, 1234);
                }
                break;

            case R.id.viewAccessibility:
            case R.id.chkAccessibility:
                // A tap on the card flips the switch by hand, while a tap on the switch itself has
                // already toggled it. Either way, showAccessibilityDialog sees the state the user
                // asked for.
                if (view.getId() == R.id.viewAccessibility) accessibilitySwitch.setChecked(!accessibilitySwitch.isChecked());
                showAccessibilityDialog();
                break;

            case R.id.viewSelectedToggles:
                showToggleDialog();
                break;

            // Each picker gets an id that onColorSelected uses to pick the preference key, and
            // starts at the stored color with the same default used for the preview.
            case R.id.viewBackColor: {
                ColorPickerDialog.Builder colorPicker = ColorPickerDialog.newBuilder();
                colorPicker.setDialogId(1001);
                colorPicker.setShowAlphaSlider(false);
                colorPicker.setAllowCustom(true);
                colorPicker.setColor(MyApplication.preferences.getInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)));
                colorPicker.show(this);
                break;
            }

            case R.id.viewBackColorPanel: {
                ColorPickerDialog.Builder colorPicker = ColorPickerDialog.newBuilder();
                colorPicker.setDialogId(1004);
                colorPicker.setShowAlphaSlider(false);
                colorPicker.setAllowCustom(true);
                colorPicker.setColor(MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)));
                colorPicker.show(this);
                break;
            }

            case R.id.viewToggleColor: {
                ColorPickerDialog.Builder colorPicker = ColorPickerDialog.newBuilder();
                colorPicker.setDialogId(1002);
                colorPicker.setShowAlphaSlider(false);
                colorPicker.setAllowCustom(true);
                colorPicker.setColor(MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)));
                colorPicker.show(this);
                break;
            }

            case R.id.viewToggleColorPanel: {
                ColorPickerDialog.Builder colorPicker = ColorPickerDialog.newBuilder();
                colorPicker.setDialogId(1005);
                colorPicker.setShowAlphaSlider(false);
                colorPicker.setAllowCustom(true);
                colorPicker.setColor(MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)));
                colorPicker.show(this);
                break;
            }

            // Each reset stores the default color and refreshes its preview. Only the notification
            // colors (iconColor, backColor) also rebuild the notification; the panel resets do
            // not.
            case R.id.imgResetIconColor:
                MyApplication.preferences.edit().putInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)).commit();
                AppUtils.setPreviewColor(iconColorPreview, MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)));
                panelController.showNotification(0);
                break;

            case R.id.imgResetIconColorPanel:
                MyApplication.preferences.edit().putInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)).commit();
                AppUtils.setPreviewColor(iconColorPreviewPanel, MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)));
                break;

            case R.id.imgResetBackColor:
                MyApplication.preferences.edit().putInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)).commit();
                AppUtils.setPreviewColor(backColorPreview, MyApplication.preferences.getInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)));
                panelController.showNotification(0);
                break;

            case R.id.imgResetBackColorPanel:
                MyApplication.preferences.edit().putInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)).commit();
                AppUtils.setPreviewColor(backColorPreviewPanel, MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)));
                break;

            case R.id.viewChooseSlider:
                showSliderDialog();
                break;

            case R.id.viewTransparency:
                showTransparencyDialog();
                break;

            case R.id.viewSliderPosition:
                showSliderPositionDialog();
                break;

            case R.id.viewPanelDuration:
                showPanelDurationDialog();
                break;

            // applySeekbarType looks only at normalRadio. If normal was checked, the flip unchecks
            // it, index 0 is stored and the P style radio is checked, so tapping the card switches
            // between the two types.
            case R.id.viewNormal:
                normalRadio.setChecked(!normalRadio.isChecked());
                applySeekbarType();
                break;

            // normalRadio is set to the opposite of the P style radio, because applySeekbarType
            // decides the type from normalRadio alone.
            case R.id.viewAndroidPStyle:
                androidPStyleRadio.setChecked(!androidPStyleRadio.isChecked());
                if (androidPStyleRadio.isChecked()) {
                    normalRadio.setChecked(false);
                    applySeekbarType();
                } else {
                    normalRadio.setChecked(true);
                    applySeekbarType();
                }
                break;

            // The widget has already checked the radio before onClick runs, and tapping a
            // RadioButton never unchecks it, so this always stores index 1.
            case R.id.rdNormal:
                applySeekbarType();
                break;

            // After a tap the P style radio is checked, so normal is cleared and index 0 is
            // stored. The else branch covers the radio somehow being unchecked.
            case R.id.rdAndroidPStyle:
                if (androidPStyleRadio.isChecked()) {
                    normalRadio.setChecked(false);
                    applySeekbarType();
                } else {
                    normalRadio.setChecked(true);
                    applySeekbarType();
                }
                break;

            // The knob radio is unchecked right away and nothing is stored here. The tap only
            // opens BubbleAdActivity with the action_knob action.
            case R.id.viewKnob:
            case R.id.rdKnob:
                knobRadio.setChecked(false);
                Intent intent = new Intent(this, BubbleAdActivity.class);
                intent.setAction("action_knob");
                startActivity(intent);
                break;

            // A tap on the card flips the switch by hand before storing it. A tap on the switch
            // itself (the cases below) arrives already toggled, so only the store is needed.
            case R.id.viewAnimation:
                animationSwitch.setChecked(!animationSwitch.isChecked());
                MyApplication.preferences.edit().putBoolean("animateOnPanel", animationSwitch.isChecked()).commit();
                break;

            case R.id.viewCloseOnTap:
                closeOnTapSwitch.setChecked(!closeOnTapSwitch.isChecked());
                MyApplication.preferences.edit().putBoolean("isCloseOnTap", closeOnTapSwitch.isChecked()).commit();
                break;

            case R.id.switchAnimation:
                MyApplication.preferences.edit().putBoolean("animateOnPanel", animationSwitch.isChecked()).commit();
                break;

            case R.id.switchCloseOnTap:
                MyApplication.preferences.edit().putBoolean("isCloseOnTap", closeOnTapSwitch.isChecked()).commit();
                break;

            // Opens a store page for a fixed package name through AppUtils.
            case R.id.viewAd2:
                AppUtils.openAppPage("com.light.paidappssales",this);
                break;
        }
    }

    /**
     * The order matters here. The layout is set before any findViewById, currentActivity is set
     * before requestNotificationPolicyAccess builds its dialog on it, and panelController exists
     * before any click or the options menu can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status and navigation bar colors can only be set from API 21 (LOLLIPOP), and they need
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            window.setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(toggle);
        // syncState matches the drawer indicator to the drawer's current state. The custom menu
        // icon set next then replaces the toolbar's navigation icon.
        toggle.syncState();
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        MyApplication.currentActivity = this;

        panelController = new VolumeNotification(this);

        initViews();

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("action_set_notif_policy_permission", false))
            requestNotificationPolicyAccess();
        requestNotificationPolicyAccess();

        AppUtils.loadAds(this);
    }

    /**
     * Adds the on/off switch to the toolbar. Its default of true means that on first launch the
     * switch is on and the notification is shown as soon as the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        final SwitchCompat toggleServiceSwitch = (SwitchCompat) MenuItemCompat.getActionView(menu.findItem(R.id.toggleservice));
        toggleServiceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch state is stored first. The notification is then shown or cancelled
                // based on the stored value, which now equals the switch state.
                MyApplication.preferences.edit().putBoolean("isAppEnabled", toggleServiceSwitch.isChecked()).commit();
                if (MyApplication.preferences.getBoolean("isAppEnabled", false)) {
                    // A new VolumeNotification is built on the application context for this call,
                    // rather than reusing panelController.
                    VolumeNotification volumeNotification = new VolumeNotification(MyApplication.appContext);
                    volumeNotification.showNotification(0);
                }
                else {
                    // Removes the notification with id 954 when the user turns the app off.
                    VolumeNotification.cancelNotification(954);
                }
            }
        });
        if (MyApplication.preferences.getBoolean("isAppEnabled", true)) {
            toggleServiceSwitch.setChecked(true);
            panelController.showNotification(0);
        }
        else {
            toggleServiceSwitch.setChecked(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button goes through onBackPressed, so it follows the same
        // ad-first-then-exit order as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
