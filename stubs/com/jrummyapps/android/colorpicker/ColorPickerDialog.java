/*
 * Stand-in for the colour-picker library's dialog, which no package registry serves (its successor
 * needs AndroidX). It shows a plain dialog on the activity: red, green and blue sliders (alpha too
 * when asked) and a preview of the colour. OK hands the colour to the activity's
 * ColorPickerDialogListener.onColorSelected; Cancel or Back calls onDialogDismissed.
 */
package com.jrummyapps.android.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int dialogId;
        private int color = Color.BLACK;
        private boolean showAlphaSlider = true;

        public Builder setDialogId(int dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setShowAlphaSlider(boolean showAlphaSlider) {
            this.showAlphaSlider = showAlphaSlider;
            return this;
        }

        /**
         * The stand-in always offers the custom sliders, so there is nothing to switch.
         */
        public Builder setAllowCustom(boolean allowCustom) {
            return this;
        }

        /**
         * This stub opens straight onto colour sliders in a plain AlertDialog; the library's
         * builder by default opens on a grid of preset colours, with custom picking offered from
         * there.
         */
        public void show(final Activity activity) {
            final ColorPickerDialogListener listener = (ColorPickerDialogListener) activity;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(48, 24, 48, 0);
            final View preview = new View(activity);
            content.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
            final int[] shifts = showAlphaSlider ? new int[]{16, 8, 0, 24} : new int[]{16, 8, 0};
            final SeekBar[] bars = new SeekBar[shifts.length];
            SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    preview.setBackgroundColor(pickedColor(bars, shifts));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            for (int i = 0; i < bars.length; i++) {
                bars[i] = new SeekBar(activity);
                bars[i].setMax(255);
                bars[i].setProgress((color >>> shifts[i]) & 0xFF);
                // each bar in its own channel's colour; the alpha bar in black
                bars[i].setProgressTintList(ColorStateList.valueOf(0xFF000000 | (0xFF << shifts[i])));
                bars[i].setOnSeekBarChangeListener(update);
                content.addView(bars[i]);
            }
            preview.setBackgroundColor(pickedColor(bars, shifts));

            new AlertDialog.Builder(activity)
                    .setView(content)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onColorSelected(dialogId, pickedColor(bars, shifts));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDialogDismissed(dialogId);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            listener.onDialogDismissed(dialogId);
                        }
                    })
                    .show();
        }

        /**
         * Opaque unless the alpha slider is shown.
         */
        private int pickedColor(SeekBar[] bars, int[] shifts) {
            int picked = shifts.length == 3 ? 0xFF000000 : 0;
            for (int i = 0; i < bars.length; i++) {
                picked |= bars[i].getProgress() << shifts[i];
            }
            return picked;
        }
    }
}
