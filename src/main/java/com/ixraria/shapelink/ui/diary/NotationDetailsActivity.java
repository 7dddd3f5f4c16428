/*
 * Opens one notation's details from an intent carrying its type, id, title and icon extras, which
 * the static start helpers build. For a nutrition notation, this activity fetches the notation
 * itself and hands it to NutritionDetailsFragment through BackgroundData. Every other type gets
 * NotationDetailsFragment, with the intent extras as its arguments. When the notation changed or
 * was deleted, RESULT_FIRST_USER goes back to the caller that started it for a result.
 */
package com.ixraria.shapelink.ui.diary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;

import me.twiik.twiikapp.R;

/**
 * The details of one notation in NotationDetailsFragment, which sets its own toolbar; a nutrition
 * notation in NutritionDetailsFragment. Editing goes through the activity's editNotation.
 */
public class NotationDetailsActivity extends ShapeLinkActivity implements NotationDetailsFragment.Callback {

    /**
     * The request code for startWithTransition. The result arrives in the starting fragment's
     * onActivityResult, because that fragment starts the activity.
     */
    private static final int REQUEST_DETAILS = 1;

    public static void start(Activity activity, String notationType, String id, String title) {
        // Starts the screen with no icon and no image URL.
        start(activity, notationType, id, title, null, null);
    }

    public static void start(Activity activity, String notationType, String id, String title, String iconId, String imageUrl) {
        activity.startActivity(intent(activity, notationType, id, title, iconId, imageUrl));
    }

    // The notation was handed over in BackgroundData "background_data_workout"
    public static void startFromNotifications(Activity activity, String notationType, String id) {
        // The title is null, so the screen shows no title from the intent.
        start(activity, notationType, id, null);
    }

    public static void startWithTransition(Fragment from, String notationType, String id, String title, String iconId, String imageUrl, ImageView sharedImage) {
        // The shared image is paired with the transition name "workoutBg". The opened screen needs
        // a view with that same name for the animation to connect.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(from.getActivity(), sharedImage, "workoutBg");
        from.startActivityForResult(intent(from.getActivity(), notationType, id, title, iconId, imageUrl), REQUEST_DETAILS, options.toBundle());
    }

    /**
     * Null arguments are still put as extras, so the fragment reads null for whatever the caller
     * left out.
     */
    private static Intent intent(Activity activity, String notationType, String id, String title, String iconId, String imageUrl) {
        return new Intent(activity, NotationDetailsActivity.class)
                .putExtra(S.Notation.notation_type, notationType)
                .putExtra(S.id, id)
                .putExtra(NotationDetailsFragment.ARG_TITLE, title)
                .putExtra(NotationDetailsFragment.ARG_ICON_ID, iconId)
                .putExtra(NotationDetailsFragment.ARG_ICON_URL, imageUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        final TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setVisibility(View.GONE);
        // After recreation, the fragment manager restores NotationDetailsFragment by itself, so
        // adding another would duplicate it. A nutrition notation goes on, because its new title
        // bar must be shown and set up again.
        if (savedInstanceState != null && !"nutrition".equals(getIntent().getStringExtra(S.Notation.notation_type))) {
            return;
        }

        if ("nutrition".equals(getIntent().getStringExtra(S.Notation.notation_type))) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setBackFinishes(this);
            titleBar.setTitle(getIntent().getStringExtra(NotationDetailsFragment.ARG_TITLE));
            // If the activity was recreated before the request returned, no fragment exists yet,
            // and the notation is fetched again.
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
                return; // recreated: the nutrition details are back already
            }
            getShapeLinkManager().execute(new GetNotationRequest("nutrition", getIntent().getStringExtra(S.id)), new ToastingModelListener(this) {
                @Override
                protected void onSuccess(Model nutrition) {
                    // The notation is stored under "nutritionItem" before the fragment is added,
                    // because the fragment is created without arguments.
                    BackgroundData.put("nutritionItem", nutrition);
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new NutritionDetailsFragment()).commit();
                }
            });
        } else {
            NotationDetailsFragment fragment = new NotationDetailsFragment();
            // All intent extras become the fragment's arguments, so the ARG_ keys and the notation
            // type and id reach it unchanged.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // If no refresh is needed, the result stays at its default, RESULT_CANCELED, and the
        // caller keeps its data.
        if (fragment instanceof NotationDetailsFragment && ((NotationDetailsFragment) fragment).getNeedRefresh()) {
            setResult(RESULT_FIRST_USER);
        }
        super.onBackPressed();
    }

    // The notation was deleted
    @Override
    public void done() {
        // This is the same code that a needed refresh returns, so the caller reloads in both
        // cases.
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
