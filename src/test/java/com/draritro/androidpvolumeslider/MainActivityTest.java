/*
 * Checks MainActivity's promotion rows and its two-step exit. The knob row opens BubbleAdActivity
 * with action_knob, and the second ad row opens a store page. The first Back press shows the
 * pop-up, and the second finishes the activity.
 */
package com.draritro.androidpvolumeslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The promotion rows and the Back press of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void knobAndAdRowsOpenTheirApps() {
        activity.findViewById(R.id.viewKnob).performClick();
        Intent knob = shadowOf(activity).getNextStartedActivity();
        assertEquals(BubbleAdActivity.class.getName(), knob.getComponent().getClassName());
        assertEquals("action_knob", knob.getAction());

        activity.findViewById(R.id.viewAd2).performClick();
        assertEquals("market://details?id=com.light.paidappssales", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void firstBackShowsThePopUpAndTheSecondLeaves() {
        activity.onBackPressed();
        assertEquals(BubbleAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The activity must still be open after the pop-up starts; otherwise the second press
        // would test nothing.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
