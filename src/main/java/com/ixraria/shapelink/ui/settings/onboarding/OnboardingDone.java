/*
 * Final wizard page. Its button finishes the hosting activity, which ends the setup wizard.
 */
package com.ixraria.shapelink.ui.settings.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.twiik.twiikapp.R;

public class OnboardingDone extends OnboardingCardView {
    /**
     * Most recently constructed instance, which getInstance and the adapter share.
     */
    private static OnboardingDone sInstance;

    // A restored page (rotation, process recreation) is the one getInstance gives from then on
    public OnboardingDone() {
        sInstance = this;
    }

    public static OnboardingCardView getInstance() {
        if (sInstance == null)
            sInstance = new OnboardingDone();
        return sInstance;
    }

    @Override
    public View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_done, container, false);
        View doneButton = view.findViewById(R.id.onboarding_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity closes the wizard from whatever screen started it.
                getActivity().finish();
            }
        });
        return view;
    }
}
