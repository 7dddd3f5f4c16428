/*
 * Runs a countdown as a chain of CountDownTimer instances, each built in start for the time still
 * left. pause works out that remainder from the deadline start recorded, then cancels the inner
 * timer.
 */
package com.ixraria.shapelink.ui.util;

import android.os.CountDownTimer;
import android.os.SystemClock;

// A CountDownTimer that can be paused; start() resumes it with the time that was left.
public abstract class PauseableCountdownTimer {
    private final long interval;
    private long remaining;
    private long stopAt;
    private CountDownTimer timer;
    private boolean paused;
    private boolean finished;

    public PauseableCountdownTimer(long millisInFuture, long interval) {
        this.remaining = millisInFuture;
        this.interval = interval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public PauseableCountdownTimer start() {
        paused = false;
        // The deadline is set on the elapsed-realtime clock. For example, 30000 ms left at clock
        // 1000 gives 31000, and a pause at 11000 stores 20000.
        stopAt = SystemClock.elapsedRealtime() + remaining;
        timer = new CountDownTimer(remaining, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                PauseableCountdownTimer.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // This is set before the subclass runs, so isFinished is already true inside
                // onFinish.
                finished = true;
                PauseableCountdownTimer.this.onFinish();
            }
        }.start();
        return this;
    }

    public void pause() {
        if (!paused) {
            // This is read before paused is set, because once paused getRemainingTime returns the
            // stored remainder instead.
            remaining = getRemainingTime();
            timer.cancel();
            paused = true;
        }
    }

    public void cancel() {
        timer.cancel();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getRemainingTime() {
        // Past the deadline this gives 0, not a negative time.
        return paused ? remaining : Math.max(stopAt - SystemClock.elapsedRealtime(), 0);
    }
}
