/*
 * Checks that pausing the countdown timer keeps its remaining time and stops its ticks, and that a
 * second pause in a row changes nothing. It also checks that start resumes from the paused point
 * through to onFinish. Time passes only as the test advances the main looper's clock.
 */
package com.ixraria.shapelink.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PauseableCountdownTimerTest {
    private int ticks;
    private boolean finished;

    @Test
    public void pauseHoldsTheRemainingTimeAndStartResumesWithIt() {
        // Ten seconds, counted in one-second ticks.
        PauseableCountdownTimer timer = new PauseableCountdownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks++;
            }

            @Override
            public void onFinish() {
                finished = true;
            }
        }.start();
        idle(4000);
        timer.pause();
        timer.pause(); // TimedWorkoutFragment pauses twice in a row
        int ticksAtPause = ticks;

        idle(20000);
        assertTrue(timer.isPaused());
        // After 4 of the 10 seconds, 6000 ms remain, and twenty idle seconds while paused take
        // none of that away.
        assertEquals(6000, timer.getRemainingTime());
        assertEquals(ticksAtPause, ticks);
        assertFalse(finished);

        timer.start();
        idle(5000);
        assertFalse(timer.isPaused());
        // Resuming with 6000 ms left, five more seconds leave 1000 ms, and the last second then
        // finishes the timer.
        assertEquals(1000, timer.getRemainingTime());
        assertFalse(timer.isFinished());
        idle(1000);
        assertTrue(timer.isFinished());
        assertTrue(finished);
    }

    /**
     * Advances the main looper's clock and runs whatever the timer posted within that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
