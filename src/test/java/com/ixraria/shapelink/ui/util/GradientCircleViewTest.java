/*
 * Checks that a GradientCircleView stores and overwrites tags under plain integer keys, keeping
 * the latest value for each key.
 */
package com.ixraria.shapelink.ui.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GradientCircleViewTest {

    @Test
    public void keepsTheWizardsKeyedTags() {
        // StepTroughWizardActivity keeps its timer state under keys 98 and 99, which View refuses
        GradientCircleView circle = new GradientCircleView(RuntimeEnvironment.getApplication(), null);
        circle.setTag(98, true);
        circle.setTag(99, 30);
        // Overwriting key 98 must replace its value and leave the value under key 99 untouched.
        circle.setTag(98, false);

        assertEquals(false, circle.getTag(98));
        assertEquals(30, circle.getTag(99));
    }
}
