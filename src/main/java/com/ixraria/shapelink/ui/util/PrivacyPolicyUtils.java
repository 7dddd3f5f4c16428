/*
 * Keeps one boolean in the app's default shared preferences. A missing key reads as false, and the
 * setter only ever writes true, so nothing here withdraws acceptance once given.
 */
package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.preference.PreferenceManager;

// Whether the user accepted the privacy policy on this device.
public class PrivacyPolicyUtils {
    private static final String PRIVACY_POLICY_ACCEPTED = "privacy policy accepted";

    public static boolean isPrivacyPolicyAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PRIVACY_POLICY_ACCEPTED, false);
    }

    static void setPrivacyPolicyAccepted(Context context) {
        // commit() writes synchronously, so a read that follows this call sees true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PRIVACY_POLICY_ACCEPTED, true).commit();
    }
}
