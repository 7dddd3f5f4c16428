/*
 * Shows an exercise's description text and plays its video in an embedded YouTube player, both
 * taken from intent extras. The player view is initialized with the developer key from string
 * resources. On success the player is kept in a field and loads the video at once, and onDestroy
 * releases it. The failure callback does nothing.
 */
package com.ixraria.shapelink.ui.information;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.ixraria.shapelink.ui.TwiikTitleBar;

import me.twiik.twiikapp.R;

/**
 * An exercise's video and its description (extras "video_id" and "description").
 */
public class ExerciseInformationActivity extends YouTubeBaseActivity {

    /**
     * Set only by a successful initialization; null before that and after release.
     */
    private YouTubePlayer mYouTubePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercise_information_activity);

        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setTitle(getString(R.string.Exercise_information));
        titleBar.setBackFinishes(this);

        ((TextView) findViewById(R.id.exercise_information_description)).setText(getIntent().getStringExtra("description"));

        final String videoId = getIntent().getStringExtra("video_id");
        YouTubePlayerView videoView = (YouTubePlayerView) findViewById(R.id.exercise_information_video);
        videoView.initialize(getString(R.string.youtube_developer_key), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                mYouTubePlayer = youTubePlayer;
                // loadVideo starts playback as soon as the video has loaded.
                mYouTubePlayer.loadVideo(videoId);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity can be destroyed before initialization succeeds, hence the null check;
        // clearing the field keeps release from running twice.
        if (mYouTubePlayer != null) {
            mYouTubePlayer.release();
            mYouTubePlayer = null;
        }
    }
}
