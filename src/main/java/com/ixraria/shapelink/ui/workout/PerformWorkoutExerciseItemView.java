/*
 * expandView opens the row either to its instruction text or, when given a video id, to a
 * chromeless YouTube player. minimiseView hides both and releases the player. mVideoId both names
 * the video to load and shows that the row is still expanded. The asynchronous player callback
 * checks it before it uses the player it receives.
 */
package com.ixraria.shapelink.ui.workout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import me.twiik.twiikapp.R;

/**
 * An exercise row of the workout lists (perform_workout_expandable_timed_list_item) that expands
 * in place: to the exercise's video when it has one, else to its instruction.
 */
public class PerformWorkoutExerciseItemView extends LinearLayout {

    /**
     * This is non-null only between a successful initialisation and the next minimiseView.
     */
    private YouTubePlayer mYouTubePlayer;
    private String mVideoId;

    public PerformWorkoutExerciseItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandView(String youtubeVideoIdOrNull) {
        mVideoId = youtubeVideoIdOrNull;
        // A null id expands to the instruction text only. No player is created.
        if (mVideoId == null) {
            findViewById(R.id.perform_workout_timed_list_item_text).setVisibility(VISIBLE);
            return;
        }
        YouTubePlayerView videoView = (YouTubePlayerView) findViewById(R.id.perform_workout_timed_list_item_player);
        videoView.setVisibility(VISIBLE);
        // initialize() reports back later, so the row may have been minimised, or given another
        // id, before the callback runs.
        videoView.initialize(getContext().getString(R.string.youtube_developer_key), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                // minimiseView sets the id to null, so a player that arrives after it is released
                // at once instead of being kept.
                if (mVideoId == null) {
                    // minimised before the player came
                    youTubePlayer.release();
                    return;
                }
                mYouTubePlayer = youTubePlayer;
                mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                // loadVideo starts playing as soon as the video has loaded.
                mYouTubePlayer.loadVideo(mVideoId);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            }
        });
    }

    public void minimiseView() {
        mVideoId = null;
        findViewById(R.id.perform_workout_timed_list_item_text).setVisibility(GONE);
        findViewById(R.id.perform_workout_timed_list_item_player).setVisibility(GONE);
        if (mYouTubePlayer != null) {
            // The field is cleared before release, so it never refers to a released player.
            YouTubePlayer copy = mYouTubePlayer;
            mYouTubePlayer = null;
            copy.release();
        }
    }
}
