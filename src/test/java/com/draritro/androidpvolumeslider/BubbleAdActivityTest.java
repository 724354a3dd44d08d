/*
 * Checks the promotion pop-up that BubbleAdActivity shows. The intent action picks the advertised
 * app, and the icon and the download button each start a store-page intent for that app. The close
 * label finishes the activity. Without an action, the title must be one of three known apps.
 */
package com.draritro.androidpvolumeslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The promotion pop-up. */
@RunWith(RobolectricTestRunner.class)
public class BubbleAdActivityTest {

    private BubbleAdActivity open(String action) {
        // Setup runs the full lifecycle, so the layout and click listeners exist before any view
        // is touched. A null action is passed on as given.
        return Robolectric.buildActivity(BubbleAdActivity.class, new Intent(action)).setup().get();
    }

    @Test
    public void knobActionShowsTheThirdAppAndItsButtonsOpenItsPage() {
        BubbleAdActivity popUp = open("action_knob");
        assertEquals("Knobby Free", ((TextView) popUp.findViewById(R.id.txtAdTitle)).getText().toString());
        popUp.findViewById(R.id.imgAppIconAd).performClick();
        assertEquals("market://details?id=com.example.knobbyfree", shadowOf(popUp).getNextStartedActivity().getDataString());
        popUp.findViewById(R.id.imgDownloadNowAd).performClick();
        assertEquals("market://details?id=com.example.knobbyfree", shadowOf(popUp).getNextStartedActivity().getDataString());
        popUp.findViewById(R.id.txtClose).performClick();
        assertTrue(popUp.isFinishing());
    }

    @Test
    public void withoutAnActionOneOfTheThreeAppsShows() {
        String title = ((TextView) open(null).findViewById(R.id.txtAdTitle)).getText().toString();
        // Only membership in the list is asserted, so the test holds for any of the three apps.
        // The title doubles as the failure message.
        assertTrue(title, Arrays.asList("Bubbles Charging Animations", "Paid Apps Free", "Knobby Free").contains(title));
    }
}
