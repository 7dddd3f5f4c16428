/*
 * Shows one timed exercise as an expanded card: populate binds the workout-order model and the
 * exercise model to the title, instruction, duration and an optional YouTube video, then wires a
 * start button that runs a CountDownTimer. While the timer runs, the remaining time is shown
 * through the base class formatter, and sounds play through the audio handler near the end and at
 * the finish. setUnperformed and onDone use mWorkoutOrder, so populate must run first. Completion
 * is stored as "performed" on the workout-order model, and detaching the view cancels any running
 * timer and releases the video player.
 */
package com.ixraria.shapelink.ui.workout;

import android.content.Context;
import android.os.CountDownTimer;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.ixraria.shapelink.logic.model.Model;

import me.twiik.twiikapp.R;

public class ExpandedTimeView extends ExpandedView {

    private Model mWorkoutOrder;
    private Model mExercise;
    /**
     * Timer length in milliseconds, taken from the data's "duration" in seconds; for example, 45
     * seconds gives 45000.
     */
    private long mDuration;
    /**
     * Stays null until the start button is tapped, which is why each cancel call checks it first.
     */
    private CountDownTimer mTimer;
    private WorkoutAudioHandler mAudioHandler;

    public ExpandedTimeView(final Context context) {
        super(context);
    }

    public ExpandedTimeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedTimeView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void populate(final Model pWorkoutOrder, final Model exercise, WorkoutAudioHandler pAudioHandler) {
        mWorkoutOrder = pWorkoutOrder;
        mExercise = exercise;
        mAudioHandler = pAudioHandler;

        // A card already marked performed starts with the checked image, and the base class then
        // attaches no tap handler to it.
        setupCheckbox(R.drawable.perform_workout_circle_large_unchecked,
                R.drawable.perform_workout_circle_large_checked,
                mWorkoutOrder.getBoolean("performed", false));

        final TextView title = (TextView) findViewById(R.id.expanded_time_view_title);
        final TextView text = (TextView) findViewById(R.id.expanded_time_view_text);
        final TextView showMore = (TextView) findViewById(R.id.expanded_time_view_show_more);


        final YouTubePlayerView videoView = (YouTubePlayerView) findViewById(R.id.expanded_time_view_video);

        // Tapping the video area collapses it: the player is released and "show more" returns, so
        // opening the video again initializes a new player.
        findViewById(R.id.expanded_time_view_video_container)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        beginDelayedTransition();
                        releasePlayer();
                        videoView.setVisibility(GONE);
                        showMore.setVisibility(VISIBLE);
                    }
                });

        final TextView duration = (TextView) findViewById(R.id.expanded_time_view_duration);

        final int seconds = mWorkoutOrder.getModel("data").getInt("duration");
        mDuration = seconds * 1000;

        duration.setText(getContext().getString(R.string.seconds_short, seconds));
        title.setText(mExercise.getString("name"));
        text.setText(mWorkoutOrder.getModel("data").getString("coach_instruction"));

        final Model videoModel = mExercise.getModel("video");
        // With no video on the exercise, the expander is hidden, so initYoutube is never reached
        // for this card.
        if (videoModel == null) {
            showMore.setVisibility(GONE);
        } else {
            final String videoId = videoModel.getString("id");
            showMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    beginDelayedTransition();
                    initYoutube(videoView, videoId);
                    showMore.setVisibility(GONE);
                    videoView.setVisibility(VISIBLE);
                }
            });
        }

        // The button hides itself when tapped, so one button press starts the countdown once.
        findViewById(R.id.expanded_time_view_start_timer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The transition runs on the grandparent so that the surrounding cards animate as
                // this card's height changes.
                TransitionManager.beginDelayedTransition((ViewGroup) getParent().getParent());
                v.setVisibility(GONE);
                final TextView countdownTimer = (TextView) findViewById(R.id.expanded_time_view_countdown);
                countdownTimer.setVisibility(VISIBLE);

                countdownTimer.setText(getTimestringFromMillis(mDuration));

                mTimer = new CountDownTimer(mDuration, 990) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownTimer.setText(getTimestringFromMillis(millisUntilFinished));
                        // Every tick with under 4000 ms left plays LAST_THREE, and the display
                        // truncates to whole seconds, so 3990 ms shows "00:03" with a sound.
                        if (millisUntilFinished < 4000) {
                            mAudioHandler.playSound(WorkoutAudioHandler.Sound.LAST_THREE);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The last tick still reports time above zero, so the zero text is set
                        // here when the timer ends.
                        countdownTimer.setText("00:00");
                        mAudioHandler.playSound(WorkoutAudioHandler.Sound.START_STOP);
                    }
                };
                mTimer.start();
            }
        });
    }

    @Override
    void setUnperformed() {
        // Clears the stored flag and rebuilds the checkbox, which attaches the tap handler again
        // so the exercise can be checked once more.
        mWorkoutOrder.put("performed", false);
        setupCheckbox(R.drawable.perform_workout_circle_large_unchecked,
                R.drawable.perform_workout_circle_large_checked,
                false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTimer != null) {
            mTimer.cancel();
        }
        releasePlayer();
    }

    /**
     * Called by the base class when the check-in animation ends; cancelling stops further
     * countdown sounds once the exercise is marked done.
     */
    @Override
    void onDone() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mWorkoutOrder.put("performed", true);
    }

}
