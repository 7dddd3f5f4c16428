/*
 * Greeting card of the first setup; its button moves the setup to the next page. As with the other
 * cards, the constructor stores itself in a static field, so getInstance returns the page the
 * system created or restored last.
 */
package com.ixraria.shapelink.ui.settings.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.twiik.twiikapp.R;

public class OnboardingGreeting extends OnboardingCardView {
    private static OnboardingGreeting sInstance;

    // A restored page (rotation, process recreation) is the one getInstance gives from then on
    public OnboardingGreeting() {
        sInstance = this;
    }

    public static OnboardingCardView getInstance() {
        if (sInstance == null)
            sInstance = new OnboardingGreeting();
        return sInstance;
    }

    @Override
    public View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_greeting, container, false);
        view.findViewById(R.id.onboarding_greeting_button).setOnClickListener(new View.OnClickListener() {
            // The cast assumes the card sits in FirstSetupActivity. Hosted in any other activity,
            // a click throws ClassCastException.
            @Override
            public void onClick(View v) {
                ((FirstSetupActivity)getActivity()).nextPage();
            }
        });
        return view;
    }
}
