/*
 * Stand-in for the colour-picker library's listener, which no package registry serves: the
 * activity that opens a ColorPickerDialog implements it and hears the result.
 */
package com.jrummyapps.android.colorpicker;

public interface ColorPickerDialogListener {

    void onColorSelected(int dialogId, int color);

    void onDialogDismissed(int dialogId);
}
