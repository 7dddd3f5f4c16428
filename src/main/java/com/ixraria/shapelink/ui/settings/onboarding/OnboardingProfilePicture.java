/*
 * Onboarding card whose button asks the system for an openable image. When the pick returns OK,
 * the image's URI goes in EXTRA_IMAGE_URI to AdjustImageActivity. The card keeps one shared
 * instance in a static field, set by each constructor, and getInstance creates a page only when
 * none exists.
 */
package com.ixraria.shapelink.ui.settings.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.shapelink.ui.util.AdjustImageActivity;

import me.twiik.twiikapp.R;

// Picks an image and lets AdjustImageActivity turn and upload it as the user's picture.
public class OnboardingProfilePicture extends OnboardingCardView {
    /**
     * Because the fragment's own startActivityForResult is used, the result comes back to this
     * fragment's onActivityResult under this code.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 23;

    private static OnboardingProfilePicture sInstance;

    // A restored page (rotation, process recreation) is the one getInstance gives from then on
    public OnboardingProfilePicture() {
        sInstance = this;
    }

    public static OnboardingCardView getInstance() {
        if (sInstance == null)
            sInstance = new OnboardingProfilePicture();
        return sInstance;
    }

    @Override
    public View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_profile_picture, container, false);
        view.findViewById(R.id.onboarding_profile_picture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored. AdjustImageActivity is started
        // without waiting for a result, so this card never learns how the adjustment ended.
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), AdjustImageActivity.class);
            intent.putExtra(AdjustImageActivity.EXTRA_IMAGE_URI, data.getData());
            startActivity(intent);
        }
    }
}
