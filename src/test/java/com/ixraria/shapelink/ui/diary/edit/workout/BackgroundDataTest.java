/*
 * Checks that BackgroundData keeps a workout beyond its in-memory map. persist stores the entry;
 * after data is cleared, get restores it. purge removes the stored copy, so a get after clearing
 * again returns null.
 */
package com.ixraria.shapelink.ui.diary.edit.workout;

import com.ixraria.shapelink.logic.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDataTest {

    @Test
    public void persistedWorkoutSurvivesLosingTheMemoryAndIsPurgedOnRequest() {
        BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, Model.of("title", "Intervals", "duration", 2400));
        BackgroundData.persist(BackgroundData.BACKGROUND_DATA_WORKOUT);
        BackgroundData.data.clear();

        Model restored = BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT);
        assertEquals("Intervals", restored.getString("title"));
        // The duration comes back as the Integer 2400, so the stored form keeps numbers as
        // numbers.
        assertEquals(Integer.valueOf(2400), restored.getInt("duration"));

        BackgroundData.purge(BackgroundData.BACKGROUND_DATA_WORKOUT);
        BackgroundData.data.clear();
        assertNull(BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT));
    }
}
