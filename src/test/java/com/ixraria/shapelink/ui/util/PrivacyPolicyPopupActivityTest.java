/*
 * Checks that no privacy policy acceptance is stored at first, and that tapping accept in the
 * popup stores it and closes the popup.
 */
package com.ixraria.shapelink.ui.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyPopupActivityTest {

    @Test
    public void acceptStoresTheAcceptance() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored acceptance must start unset, or the final check would prove nothing.
        assertFalse(PrivacyPolicyUtils.isPrivacyPolicyAccepted(context));

        PrivacyPolicyPopupActivity popup = Robolectric.buildActivity(PrivacyPolicyPopupActivity.class).setup().get();
        popup.findViewById(R.id.privacy_policy_accept).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(PrivacyPolicyUtils.isPrivacyPolicyAccepted(context));
    }
}
