package com.ixraria.shapelink.ui.settings.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import me.twiik.twiikapp.R;

// A page of the first setup: its content on a card. onNext() runs when the user moves on from the page.
public abstract class OnboardingCardView extends Fragment {

    public abstract View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_card, container, false);
        ViewGroup card = (ViewGroup) view.findViewById(R.id.onboarding_card_content);
        card.addView(getContentView(inflater, card, savedInstanceState));
        return view;
    }

    public void onNext() {
    }
}
