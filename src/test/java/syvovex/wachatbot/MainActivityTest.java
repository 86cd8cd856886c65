/*
 * Drives MainActivity in Robolectric. The paused line first reads botRunning, and each of the
 * three buttons starts its own screen in array order. An updateui broadcast with paused=true then
 * switches the line to botPaused once the main looper has run the receiver.
 */
package syvovex.wachatbot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsOpenTheScreensAndThePausedLineFollowsTheBroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView pausedState = activity.findViewById(R.id.pausedState);
        assertEquals(activity.getString(R.string.botRunning), pausedState.getText().toString());

        // buttons[i] must start screens[i]. getNextStartedActivity takes the started intents one
        // at a time, so each click is checked against its own launch only.
        int[] buttons = {R.id.openRules, R.id.openSettings, R.id.openLegalNotice};
        Class<?>[] screens = {Rules.class, Settings.class, LegalNotice.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.sendBroadcast(new Intent("syvovex.wachatbot.updateui").putExtra("paused", true));
        // The broadcast is delivered through the main looper, so without idling the text would
        // still read botRunning.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.botPaused), pausedState.getText().toString());
    }
}
