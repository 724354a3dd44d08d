/*
 * Settings screen that keeps app preferences in MyApplication.preferences and shows them in
 * switches, radio buttons, labels and color previews. Clicks from the rows, switches, radios and
 * reset icons all arrive at one onClick switch, which either flips and saves a value at once or
 * opens a dialog whose callbacks commit it. Changes to the floating panel's look are followed by
 * an explicit "action_floating_panel" preview broadcast to ServiceCallReceiver, and changes to the
 * notification's colors or toggles by panelController.showNotification(0). Overlay and
 * accessibility state is re-read from the system by refreshPermissionState, both at start-up and
 * whenever a launched settings screen returns.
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
 * Implements the view-click, color-picker and drawer-navigation listeners itself, so views,
 * ColorPickerDialog and NavigationView all call back into this one instance.
 */
public class MainLowerActivity extends AppCompatActivity implements
        ColorPickerDialogListener, View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private View dividerView;
    private CardView accessibilityCard;
    private SwitchCompat animationSwitch, accessibilitySwitch, closeOnTapSwitch;
    private TextView panelDurationText;
    private RelativeLayout animationLayout, closeOnTapLayout, backColorLayout,
            toggleColorLayout, toggleColorPanelLayout, panelDurationLayout, backColorPanelLayout;
    private ImageView iconColorPreview, backColorPreview,
            resetIconColorButton, resetBackColorButton, resetIconColorPanelButton,
            resetBackColorPanelButton, iconColorPreviewPanel, backColorPreviewPanel;
    private LinearLayout selectedTogglesLayout, toggleStyleLayout, sliderPositionLayout;
    private CardView overlayPermissionCard;
    /**
     * Kept so a later refresh can dismiss the indefinite snackbar once the overlay permission has
     * been granted.
     */
    private Snackbar permissionSnackbar;
    private RelativeLayout normalLayout, androidPStyleLayout;
    private RadioButton normalRadio, androidPStyleRadio;
    /**
     * Built in onCreate with the activity as context; used to redraw the notification after
     * icon-color, back-color or toggle changes.
     */
    private VolumeNotification panelController;
    /**
     * Labels from volumebar_array; the same strings are the tokens saved in "SelectedToggles", so
     * renaming one changes what stored selections match.
     */
    private String[] volumeBarNames;
    private TextView sliderText;
    /**
     * Indexed directly by the stored "sliderIndex", so that value must stay within the length of
     * slider_array.
     */
    private String[] sliderNames;
    private SwitchCompat systemOverlaySwitch;
    private LinearLayout chooseSliderLayout, transparencyLayout;
    /**
     * Rebuilt each time the toggle dialog opens and kept parallel to volumeBarNames; the dialog's
     * listener writes into it as boxes are ticked.
     */
    boolean[] selectedToggles;

    /**
     * Syncs the permission-driven parts of the UI with the system: the overlay card and snackbar,
     * and the accessibility switch with the slider chooser row. It uses views assigned in
     * initViews, so it must not run before them.
     */
    private void refreshPermissionState() {
        // Below API 23 canDrawOverlays is never called, because the check short-circuits, and the
        // card is simply hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MyApplication.appContext)) {
            float translateValue = 25.0f;
            // Shake keyframes: swing to plus and minus 25, then 15, then 6 pixels, ending at 0, so
            // the card comes back to rest after 2000 ms.
            ObjectAnimator.ofFloat(overlayPermissionCard, "translationX", 0, translateValue, -translateValue, translateValue, -translateValue, 15, -15, 6, -6, 0).setDuration(2000).start();
            // LENGTH_INDEFINITE keeps it on screen until code dismisses it, which happens only in
            // the branch below.
            permissionSnackbar = Snackbar.make(toggleStyleLayout, this.getString(R.string.txt_floatingPermission), Snackbar.LENGTH_INDEFINITE);
            permissionSnackbar.show();
        } else {
            overlayPermissionCard.setVisibility(View.GONE);
            // Permission granted since: the indefinite snackbar from an earlier check goes.
            if (permissionSnackbar != null) {
                permissionSnackbar.dismiss();
            }
        }
        // The slider chooser and its divider only make sense while the accessibility service runs,
        // so both are shown or hidden together with the switch state.
        if (!AppUtils.isAccessibilityServiceEnabled(getApplicationContext())) {
            accessibilitySwitch.setChecked(false);
            dividerView.setVisibility(View.GONE);
            chooseSliderLayout.setVisibility(View.GONE);
        } else {
            accessibilitySwitch.setChecked(true);
            dividerView.setVisibility(View.VISIBLE);
            chooseSliderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up each view, routes its clicks to onClick and loads stored values into the controls.
     * It must run after setContentView, and it calls refreshPermissionState last because that
     * method needs the views assigned here.
     */
    private void initViews() {
        dividerView = findViewById(R.id.viewDivider1);
        chooseSliderLayout = (LinearLayout) findViewById(R.id.viewChooseSlider);
        chooseSliderLayout.setOnClickListener(this);
        sliderText = (TextView) findViewById(R.id.txtSlider);
        transparencyLayout = (LinearLayout) findViewById(R.id.viewTransparency);
        transparencyLayout.setOnClickListener(this);

        sliderNames = getApplicationContext().getResources().getStringArray(R.array.slider_array);
        // Label reads "<prompt>: <name>", the name taken from slider_array at the stored index (0
        // when unset).
        sliderText.setText(getString(R.string.txt_ChooseSlider) + ": " + sliderNames[MyApplication.preferences.getInt("sliderIndex", 0)]);

        accessibilityCard = (CardView) findViewById(R.id.viewAccessibility);
        accessibilityCard.setOnClickListener(this);
        accessibilitySwitch = (SwitchCompat) findViewById(R.id.chkAccessibility);
        accessibilitySwitch.setOnClickListener(this);
        closeOnTapLayout = (RelativeLayout) findViewById(R.id.viewCloseOnTap);
        closeOnTapLayout.setOnClickListener(this);
        closeOnTapSwitch = (SwitchCompat) findViewById(R.id.switchCloseOnTap);
        closeOnTapSwitch.setOnClickListener(this);
        animationLayout = (RelativeLayout) findViewById(R.id.viewAnimation);
        animationLayout.setOnClickListener(this);
        animationSwitch = (SwitchCompat) findViewById(R.id.switchAnimation);
        animationSwitch.setOnClickListener(this);

        // Both switches default to on when the key has never been written.
        animationSwitch.setChecked(MyApplication.preferences.getBoolean("animateOnPanel", true));
        closeOnTapSwitch.setChecked(MyApplication.preferences.getBoolean("isCloseOnTap", true));

        overlayPermissionCard = (CardView) findViewById(R.id.viewOverlayPermission);
        overlayPermissionCard.setOnClickListener(this);
        systemOverlaySwitch = (SwitchCompat) findViewById(R.id.chkSystemOverlay);
        systemOverlaySwitch.setOnClickListener(this);

        normalLayout = (RelativeLayout) findViewById(R.id.viewNormal);
        normalLayout.setOnClickListener(this);
        androidPStyleLayout = (RelativeLayout) findViewById(R.id.viewAndroidPStyle);
        androidPStyleLayout.setOnClickListener(this);
        normalRadio = (RadioButton) findViewById(R.id.rdNormal);
        normalRadio.setOnClickListener(this);
        androidPStyleRadio = (RadioButton) findViewById(R.id.rdAndroidPStyle);
        androidPStyleRadio.setOnClickListener(this);

        // Encoding of "seekbarTypeIndex": 0 (the default) means Android P style and 1 means
        // normal. The two radios are set as a pair by hand so exactly one shows checked.
        if (MyApplication.preferences.getInt("seekbarTypeIndex", 0) == 0) {
            androidPStyleRadio.setChecked(true);
            normalRadio.setChecked(false);
        } else {
            androidPStyleRadio.setChecked(false);
            normalRadio.setChecked(true);
        }
        // Loaded here so showToggleSelectionDialog can size and label its list.
        volumeBarNames = getApplicationContext().getResources().getStringArray(R.array.volumebar_array);
        selectedTogglesLayout = (LinearLayout) findViewById(R.id.viewSelectedToggles);
        selectedTogglesLayout.setOnClickListener(this);
        panelDurationText = (TextView) findViewById(R.id.txtPanelDuration);

        iconColorPreview = (ImageView) findViewById(R.id.imgIconColorPreview);
        resetIconColorButton = (ImageView) findViewById(R.id.imgResetIconColor);
        resetIconColorButton.setOnClickListener(this);
        iconColorPreviewPanel = (ImageView) findViewById(R.id.imgIconColorPreviewPanel);
        resetIconColorPanelButton = (ImageView) findViewById(R.id.imgResetIconColorPanel);
        resetIconColorPanelButton.setOnClickListener(this);
        backColorPreviewPanel = (ImageView) findViewById(R.id.imgBackColorPreviewPanel);
        resetBackColorPanelButton = (ImageView) findViewById(R.id.imgResetBackColorPanel);
        resetBackColorPanelButton.setOnClickListener(this);
        backColorPanelLayout = (RelativeLayout) findViewById(R.id.viewBackColorPanel);
        backColorPanelLayout.setOnClickListener(this);
        backColorPreview = (ImageView) findViewById(R.id.imgBackColorPreview);
        resetBackColorButton = (ImageView) findViewById(R.id.imgResetBackColor);
        resetBackColorButton.setOnClickListener(this);
        toggleStyleLayout = (LinearLayout) findViewById(R.id.viewToggleStyle);
        toggleStyleLayout.setOnClickListener(this);
        backColorLayout = (RelativeLayout) findViewById(R.id.viewBackColor);
        backColorLayout.setOnClickListener(this);
        toggleColorLayout = (RelativeLayout) findViewById(R.id.viewToggleColor);
        toggleColorLayout.setOnClickListener(this);
        toggleColorPanelLayout = (RelativeLayout) findViewById(R.id.viewToggleColorPanel);
        toggleColorPanelLayout.setOnClickListener(this);
        sliderPositionLayout = (LinearLayout) findViewById(R.id.viewSliderPosition);
        sliderPositionLayout.setOnClickListener(this);
        panelDurationLayout = (RelativeLayout) findViewById(R.id.viewPanelDuration);
        panelDurationLayout.setOnClickListener(this);

        // Unset colors fall back to white for backgrounds and light gray for icons; the panel
        // variants use their own keys with the same defaults.
        AppUtils.setPreviewColor(backColorPreview,
                MyApplication.preferences.getInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)));
        AppUtils.setPreviewColor(backColorPreviewPanel,
                MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)));
        AppUtils.setPreviewColor(iconColorPreview,
                MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)));
        AppUtils.setPreviewColor(iconColorPreviewPanel,
                MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)));
        // Duration is stored in whole seconds, default 5, and shown as a bare number.
        panelDurationText.setText("" + MyApplication.preferences.getInt("PanelDurationSeconds", 5));

        refreshPermissionState();
    }

    /**
     * Saves the seekbar type from normalRadio alone (checked gives 1, otherwise 0), re-syncs both
     * radios from the stored value and asks the receiver for a panel preview. commit writes
     * synchronously, so the re-read and the broadcast both see the new value.
     */
    private void saveSeekbarTypeAndPreview() {
        //save seekbar type
        if (normalRadio.isChecked()) {
            MyApplication.preferences.edit().putInt("seekbarTypeIndex", 1).commit();
        } else {
            MyApplication.preferences.edit().putInt("seekbarTypeIndex", 0).commit();
        }
        //sync both
        if (MyApplication.preferences.getInt("seekbarTypeIndex", 0) == 0) {
            androidPStyleRadio.setChecked(true);
            normalRadio.setChecked(false);
        } else {
            androidPStyleRadio.setChecked(false);
            normalRadio.setChecked(true);
        }
        //send broadcast
        Intent dialogIntent = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
        dialogIntent.setAction("action_floating_panel");
        dialogIntent.putExtra("args_control_id", 0);
        dialogIntent.putExtra("action_preview_only", true);
        sendBroadcast(dialogIntent);
    }

    /**
     * The switch has already been flipped by the caller, so the message follows the state the user
     * is asking for: the service description when turning on, the disable message when turning
     * off.
     */
    private void showAccessibilityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_replacevolumekeys));
        builder.setMessage(accessibilitySwitch.isChecked() ? R.string.accessibility_service_description : R.string.accessibility_service_disable_message);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The result arrives in onActivityResult, which re-reads the real service state
                // and corrects the switch if the user changed nothing.
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivityForResult(intent, 1006);
            }
        });
        builder.setNegativeButton(getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling undoes the switch flip by re-reading the actual service state.
                refreshPermissionState();
            }
        });
        builder.show();
    }

    /**
     * Each pick is committed and shown in the label at once; OK only closes the dialog, so there
     * is no way to back out of a pick.
     */
    private void showSliderChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.txt_ChooseSlider));
        builder.setSingleChoiceItems(getApplicationContext().getResources().getStringArray(R.array.slider_array), MyApplication.preferences.getInt("sliderIndex", 0),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        MyApplication.preferences.edit().putInt("sliderIndex", item).commit();

                        sliderText.setText(getString(R.string.txt_ChooseSlider) + ": " + sliderNames[MyApplication.preferences.getInt("sliderIndex", 0)]);
                    }
                });
        builder.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Default position index is 2. Picks are saved as they are tapped, but the preview broadcast
     * is sent only from OK, so closing the dialog another way keeps the choice without a preview.
     */
    private void showSliderPositionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.txt_selectPosition));
        builder.setSingleChoiceItems(getApplicationContext().getResources().getStringArray(R.array.sliderPosition_array), MyApplication.preferences.getInt("sliderPositionIndex", 2),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        MyApplication.preferences.edit().putInt("sliderPositionIndex", item).commit();
                    }
                });
        builder.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                //send broadcast
                Intent dialogIntent = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
                dialogIntent.setAction("action_floating_panel");
                dialogIntent.putExtra("args_control_id", 0);
                dialogIntent.putExtra("action_preview_only", true);
                sendBroadcast(dialogIntent);
            }
        });
        builder.show();
    }

    /**
     * "SelectedToggles" holds either "ALL" (the default) or the chosen names joined by "~".
     * Matching uses contains, so a name that appears inside another selected name also reads as
     * selected.
     */
    private void showToggleSelectionDialog() {
        selectedToggles = new boolean[volumeBarNames.length];
        String selectedToggleString = MyApplication.preferences.getString("SelectedToggles", "ALL");
        for (int i = 0; i < volumeBarNames.length; i++) {
            if ("ALL".equals(selectedToggleString)) {
                selectedToggles[i] = true;
            } else {
                if (selectedToggleString.contains(volumeBarNames[i])) {
                    selectedToggles[i] = true;
                } else {
                    selectedToggles[i] = false;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select");
        builder.setMultiChoiceItems(volumeBarNames,
                selectedToggles, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each tick rebuilds the whole string from the array. Example: with names
                        // A, B, C and A and C ticked, the loop builds "A~C~" and the trailing "~"
                        // is cut, giving "A~C". Unticking every box stores "", not "ALL", so the
                        // next opening shows all boxes unticked.
                        selectedToggles[which] = isChecked;
                        String selectedToggler = "";
                        for (int i = 0; i < volumeBarNames.length; i++) {
                            if (selectedToggles[i] == true)
                                selectedToggler += volumeBarNames[i] + "~";
                        }
                        if (selectedToggler.endsWith("~"))
                            selectedToggler = selectedToggler.substring(0, selectedToggler.length() - 1);
                        MyApplication.preferences.edit().putString("SelectedToggles", selectedToggler).commit();
                    }
                });

        builder.setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Selections were saved as each box changed, so OK only redraws the notification
                // with them.
                panelController.showNotification(0);
            }
        });
        builder.show();
    }

    /**
     * Edits the auto-hide time in seconds through an inflated text field. The dialog is not
     * cancelable, so only its two buttons close it.
     */
    public void showPanelDurationDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.txt_AutoHidePanel));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.input_layout, null, false);
        final EditText text = (EditText) view.findViewById(R.id.txtInput);
        text.setText("" + MyApplication.preferences.getInt("PanelDurationSeconds", 5));
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard up as soon as the field takes focus inside the
                    // dialog window.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        int value;
                        // Empty input, or a number too large for an int, leaves the stored value
                        // and the label unchanged.
                        if (text.getText().length() > 0) {
                            try {
                                value = Integer.valueOf(text.getText().toString());
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // Values below 2 are raised to 2 before saving: input "0", "1" or "-5"
                            // (valueOf accepts a sign) all store 2.
                            if (value < 2) {
                                value = 2;
                            }
                            MyApplication.preferences.edit().putInt("PanelDurationSeconds", value).commit();
                            panelDurationText.setText("" + value);
                        }
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Transparency runs from 0 to 100 and defaults to 100. The slider value is saved only on OK,
     * followed by a preview broadcast; Cancel just closes and leaves the stored value as it was.
     */
    public void showTransparencyDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.txt_Transparency));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.transparency_layout, null, false);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(100);
        seekBar.setProgress(MyApplication.preferences.getInt("transparency", 100));

        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        MyApplication.preferences.edit().putInt("transparency", seekBar.getProgress()).commit();
                        //send broadcast
                        Intent dialogIntent = new Intent(MyApplication.appContext, ServiceCallReceiver.class);
                        dialogIntent.setAction("action_floating_panel");
                        dialogIntent.putExtra("args_control_id", 0);
                        dialogIntent.putExtra("action_preview_only", true);
                        sendBroadcast(dialogIntent);
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {

            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Closing a color picker without choosing leaves every stored color and preview unchanged.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Request and result codes are ignored: returning from the accessibility settings (1006) or
     * the overlay permission screen (1234) both lead to the same full refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshPermissionState();
    }

    /**
     * A row click flips its own switch or radio and then saves it; a click on the switch or radio
     * itself only saves, since the widget has already toggled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewNormal:
                // Flipping normal and then saving lets saveSeekbarTypeAndPreview settle the pair:
                // unchecking normal stores 0 and turns Android P style on.
                normalRadio.setChecked(!normalRadio.isChecked());
                saveSeekbarTypeAndPreview();
                break;
            // The pair is mirrored by hand here so exactly one radio is checked before saving.
            case R.id.viewAndroidPStyle:
                androidPStyleRadio.setChecked(!androidPStyleRadio.isChecked());
                if (androidPStyleRadio.isChecked()) {
                    normalRadio.setChecked(false);
                    saveSeekbarTypeAndPreview();
                } else {
                    normalRadio.setChecked(true);
                    saveSeekbarTypeAndPreview();
                }
                break;
            case R.id.rdNormal:
                saveSeekbarTypeAndPreview();
                break;
            case R.id.rdAndroidPStyle:
                // The radio has already toggled itself; the other one is set to its opposite so
                // the save reads the intended choice from normalRadio.
                if (androidPStyleRadio.isChecked()) {
                    normalRadio.setChecked(false);
                    saveSeekbarTypeAndPreview();
                } else {
                    normalRadio.setChecked(true);
                    saveSeekbarTypeAndPreview();
                }
                break;
            case R.id.viewAnimation:
                animationSwitch.setChecked(!animationSwitch.isChecked());
                MyApplication.preferences.edit().putBoolean("animateOnPanel", animationSwitch.isChecked()).commit();
                break;
            case R.id.switchAnimation:
                MyApplication.preferences.edit().putBoolean("animateOnPanel", animationSwitch.isChecked()).commit();
                break;
            case R.id.viewSelectedToggles:
                showToggleSelectionDialog();
                break;
            case R.id.viewPanelDuration:
                showPanelDurationDialog();
                break;
            case R.id.viewAccessibility:
                // Flipped before the dialog so its message matches the requested state;
                // refreshPermissionState later restores the real one.
                accessibilitySwitch.setChecked(!accessibilitySwitch.isChecked());
                showAccessibilityDialog();
                break;
            case R.id.chkAccessibility:
                showAccessibilityDialog();
                break;
            case R.id.viewChooseSlider:
                showSliderChooser();
                break;
            case R.id.viewCloseOnTap:
                closeOnTapSwitch.setChecked(!closeOnTapSwitch.isChecked());
                MyApplication.preferences.edit().putBoolean("isCloseOnTap", closeOnTapSwitch.isChecked()).commit();
                break;
            case R.id.switchCloseOnTap:
                MyApplication.preferences.edit().putBoolean("isCloseOnTap", closeOnTapSwitch.isChecked()).commit();
                break;
            // The switch and the card both open the system overlay permission screen for this
            // package. Below API 23 nothing happens, and the return triggers a refresh through
            // onActivityResult.
            case R.id.chkSystemOverlay:
            case R.id.viewOverlayPermission:
                //Ask for the Draw Over Other Apps permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
                }
                break;
            case R.id.viewSliderPosition:
                showSliderPositionDialog();
                break;
            case R.id.imgResetIconColor:
                // Icon and back colors for the notification redraw it after a reset; the panel
                // variants only update their preview.
                MyApplication.preferences.edit().putInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)).commit();
                AppUtils.setPreviewColor(iconColorPreview,
                        MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)));
                panelController.showNotification(0);
                break;
            case R.id.imgResetIconColorPanel:
                MyApplication.preferences.edit().putInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)).commit();
                AppUtils.setPreviewColor(iconColorPreviewPanel,
                        MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)));

                break;
            case R.id.imgResetBackColor:
                MyApplication.preferences.edit().putInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)).commit();
                AppUtils.setPreviewColor(backColorPreview,
                        MyApplication.preferences.getInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)));
                panelController.showNotification(0);
                break;
            case R.id.imgResetBackColorPanel:
                MyApplication.preferences.edit().putInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)).commit();
                AppUtils.setPreviewColor(backColorPreviewPanel,
                        MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)));
                break;
            case R.id.viewBackColor:
                // Picker ids map back to keys in onColorSelected: 1001 back color, 1002 icon
                // color, 1004 panel back color, 1005 panel icon color. The alpha slider is hidden,
                // so chosen colors carry no custom transparency.
                ColorPickerDialog.Builder colorPickerBack = ColorPickerDialog.newBuilder();
                colorPickerBack.setDialogId(1001);
                colorPickerBack.setShowAlphaSlider(false);
                colorPickerBack.setAllowCustom(true);
                colorPickerBack.setColor(MyApplication.preferences.getInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)));
                colorPickerBack.show(this);
                break;
            case R.id.viewToggleColor:
                ColorPickerDialog.Builder colorPickerIcon = ColorPickerDialog.newBuilder();
                colorPickerIcon.setDialogId(1002);
                colorPickerIcon.setShowAlphaSlider(false);
                colorPickerIcon.setAllowCustom(true);
                colorPickerIcon.setColor(MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)));
                colorPickerIcon.show(this);
                break;
            case R.id.viewToggleColorPanel:
                ColorPickerDialog.Builder colorPickerIconPanel = ColorPickerDialog.newBuilder();
                colorPickerIconPanel.setDialogId(1005);
                colorPickerIconPanel.setShowAlphaSlider(false);
                colorPickerIconPanel.setAllowCustom(true);
                colorPickerIconPanel.setColor(MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)));
                colorPickerIconPanel.show(this);
                break;
            case R.id.viewBackColorPanel:
                ColorPickerDialog.Builder colorPickerBackPanel = ColorPickerDialog.newBuilder();
                colorPickerBackPanel.setDialogId(1004);
                colorPickerBackPanel.setShowAlphaSlider(false);
                colorPickerBackPanel.setAllowCustom(true);
                colorPickerBackPanel.setColor(MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)));
                colorPickerBackPanel.show(this);
                break;
            case R.id.viewTransparency:
                showTransparencyDialog();
                break;
        }
    }

    /**
     * Stores the chosen color under the key matching the picker id and refreshes that preview.
     * Only 1001 and 1002 redraw the notification, and an unknown id is ignored.
     */
    @Override
    public void onColorSelected(int dialogId, int selectedColor) {
        switch (dialogId) {
            case 1002:
                MyApplication.preferences.edit().putInt("iconColor", selectedColor).commit();
                AppUtils.setPreviewColor(iconColorPreview,
                        MyApplication.preferences.getInt("iconColor", ContextCompat.getColor(this, R.color.colorGrayLight)));
                panelController.showNotification(0);
                break;
            case 1005:
                MyApplication.preferences.edit().putInt("iconColorPanel", selectedColor).commit();
                AppUtils.setPreviewColor(iconColorPreviewPanel,
                        MyApplication.preferences.getInt("iconColorPanel", ContextCompat.getColor(this, R.color.colorGrayLight)));

                break;
            case 1004:
                MyApplication.preferences.edit().putInt("backColorPanel", selectedColor).commit();
                AppUtils.setPreviewColor(backColorPreviewPanel,
                        MyApplication.preferences.getInt("backColorPanel", ContextCompat.getColor(this, R.color.colorWhite)));

                break;
            case 1001:
                MyApplication.preferences.edit().putInt("backColor", selectedColor).commit();
                AppUtils.setPreviewColor(backColorPreview,
                        MyApplication.preferences.getInt("backColor", ContextCompat.getColor(this, R.color.colorWhite)));
                panelController.showNotification(0);
                break;
        }
    }

    /**
     * Order matters: the content view must exist before the toolbar, drawer and initViews look up
     * views, and currentActivity must be set before checkDoNotDisturbPermission builds its dialog
     * on it. panelController is created here because onCreateOptionsMenu uses it and runs after
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status and navigation bar colors can only be set from API 21, and only after asking the
        // window to draw the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            window.setNavigationBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }
        setContentView(R.layout.activity_lower_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // Set after syncState so the custom menu drawable replaces the toggle's own indicator
        // icon.
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        MyApplication.currentActivity = this;
        panelController = new VolumeNotification(this);
        initViews();
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("action_set_notif_policy_permission", false)) {
                checkDoNotDisturbPermission();
            }
        }
        checkDoNotDisturbPermission();
        // Ads are loaded last, once the layout and the views are in place.
        AppUtils.loadAds(this);
    }

    /**
     * The service switch lives as the action view of a menu item, so its listener and initial
     * state are set up here instead of in initViews.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        final SwitchCompat toggleService = (SwitchCompat) MenuItemCompat.getActionView(menu.findItem(R.id.toggleservice));
        toggleService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is written just before it is read back, so the false default below never
                // applies; on shows the notification, off cancels notification 954.
                MyApplication.preferences.edit().putBoolean("isAppEnabled", toggleService.isChecked()).commit();
                if (MyApplication.preferences.getBoolean("isAppEnabled", false)) {
                    VolumeNotification controller = new VolumeNotification(MyApplication.appContext);
                    controller.showNotification(0);
                } else {
                    VolumeNotification.cancelNotification(954);
                }

            }
        });
        // When enabled, "isShowNotification" (default true) decides whether the notification is
        // shown or cancelled; when disabled, the switch is just unchecked and the notification is
        // left alone.
        if (MyApplication.preferences.getBoolean("isAppEnabled", true)) {
            toggleService.setChecked(true);
            if (MyApplication.preferences.getBoolean("isShowNotification", true)) {
                panelController.showNotification(0);
            } else {
                VolumeNotification.cancelNotification(954);
            }
        } else {
            toggleService.setChecked(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button is treated as Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each drawer item hands off to another screen or a helper in AppUtils; the drawer closes
     * whatever was picked, and returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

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
     * On API 24 and up, when Do Not Disturb access is missing, a dialog that cannot be dismissed
     * by Back or an outside tap explains the need and offers the system access screen. Below API
     * 24 nothing is shown.
     */
    public void checkDoNotDisturbPermission() {
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                !nManager.isNotificationPolicyAccessGranted()) {
            new AlertDialog.Builder(MyApplication.currentActivity)
                    .setMessage(getString(R.string.txt_donotdisturbPermission)
                            + " " + getString(R.string.app_name) + ".")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.txt_Ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Started with startActivity rather than for a result, so
                                    // returning from it does not trigger onActivityResult or a
                                    // refresh.
                                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(getString(R.string.txt_Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }
                            })
                    .show();
        }
    }
}
