/*
 * Starts ExerciseInformationActivity with a video id and a description as extras. It checks that
 * the description is shown, then reads the activity's private player field by reflection to check
 * that the video is loaded and playing. No TestHost rule is used, so this test needs no API
 * server.
 */
package com.ixraria.shapelink.ui.information;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExerciseInformationActivityTest {

    @Test
    public void showsTheDescriptionAndPlaysTheVideo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExerciseInformationActivity.class)
                .putExtra("video_id", "squat-video").putExtra("description", "Lower your hips as if to sit.");
        ExerciseInformationActivity activity = Robolectric.buildActivity(ExerciseInformationActivity.class, intent).setup().get();
        // Runs the work posted to the main looper during setup before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Lower your hips as if to sit.", activity.<TextView>findViewById(R.id.exercise_information_description).getText().toString());
        // Reads the private field by name, so renaming mYouTubePlayer breaks this test.
        YouTubePlayer player = ReflectionHelpers.getField(activity, "mYouTubePlayer");
        assertEquals("squat-video", player.getVideoId());
        assertTrue(player.isPlaying());
    }
}
