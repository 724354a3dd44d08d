/*
 * Shows a small untitled popup for one of three listed apps and handles taps on it. onCreate picks
 * an entry at random, or forces the third one when the intent action says so. It then fills the
 * title, subtitle and icon from the same index. In onClick, the icon or the download image passes
 * that entry's package to AppUtils.openAppPage, and the close text finishes the activity.
 */
package com.draritro.androidpvolumeslider;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class BubbleAdActivity extends Activity implements View.OnClickListener {

    /**
     * The one index into all four parallel arrays below. It is set in onCreate and read again in
     * onClick.
     */
    private int adIndex = 0;
    /**
     * Entries line up by position with adTitles, adSubTitles and adIcons. The random pick is
     * bounded by this array's length, so a longer array here than the others would throw
     * ArrayIndexOutOfBoundsException when the extra index is drawn.
     */
    private String[] adPackages = new String[]{
            "com.light.bubblee",
            "com.light.paidappssales",
            "com.example.knobbyfree",

    };
    private String[] adTitles = new String[]{
            "Bubbles Charging Animations",
            "Paid Apps Free",
            "Knobby Free",
    };
    private String[] adSubTitles = new String[]{
            "Try free app for cool charging animations",
            "Get daily updates for free app sales and offers.",
            "Dashing unique way to control volumes",
    };
    private int[] adIcons = new int[]{
            R.drawable.bubble_icon,
            R.drawable.appsales_icon,
            R.drawable.knobby_icon,
    };
    private TextView titleText, subTitleText, closeText;
    private ImageView iconImage, downloadImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bubblee_popup);

        // Yields 0 to length-1, so 0, 1 or 2 with three entries.
        adIndex = new Random().nextInt(adPackages.length - 0) + 0;

        // An action_knob action, compared ignoring case, always shows index 2. The null checks let
        // a launch with no intent action keep the random pick.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_knob")) {
            adIndex = 2;
        }

        titleText = (TextView) findViewById(R.id.txtAdTitle);
        titleText.setText(adTitles[adIndex]);

        subTitleText = (TextView) findViewById(R.id.txtAdSubTitle);
        subTitleText.setText(adSubTitles[adIndex]);

        iconImage = (ImageView) findViewById(R.id.imgAppIconAd);
        iconImage.setImageResource(adIcons[adIndex]);
        iconImage.setOnClickListener(this);

        closeText = (TextView) findViewById(R.id.txtClose);
        closeText.setOnClickListener(this);


        downloadImage = (ImageView) findViewById(R.id.imgDownloadNowAd);
        downloadImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The icon and the download image share one branch through fall-through.
            case R.id.imgAppIconAd:
            case R.id.imgDownloadNowAd:
                AppUtils.openAppPage(adPackages[adIndex], BubbleAdActivity.this);
                break;
            case R.id.txtClose:
                finish();
                break;
        }
    }
}
