/*
 * Shows the intro screen before a workout: it takes the workout model from saved state or the
 * launching intent, titles the bar with the coach product or else the workout title, and adds the
 * intro fragment only on first creation. The sync manager runs between onStart and onStop, and
 * getters give out the model and the manager. Any result from an activity it starts is passed back
 * to its caller before it finishes.
 */
package com.ixraria.shapelink.ui.workout;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.util.Log;

import me.twiik.twiikapp.R;

public class PerformWorkoutIntroActivity extends YouTubeBaseActivity {

	private static final String SAVED_WORKOUT_MODEL = "saved_workout_model";
	public static final String EXTRA_WORKOUT = "workout";
	public static final String RESULT_ID = "id";
	/**
	 * An exercise was successfully performed
	 */
	public static final int RESULT_SOMETHING_CHANGED = 2;

	private Model mWorkoutModel;

	private ShapeLinkManager shapeLinkManager;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shapeLinkManager = new ShapeLinkManager(getApplication());
		shapeLinkManager.toggleSync(true);
		
		Log.init(this);
		setContentView(R.layout.perform_workout_intro_activity);

		// After recreation the model comes from the saved bundle rather than the intent.
		if (savedInstanceState != null) {
			mWorkoutModel = (Model) savedInstanceState
					.getSerializable(SAVED_WORKOUT_MODEL);
		} else {
			mWorkoutModel = (Model) getIntent().getSerializableExtra(
					EXTRA_WORKOUT);
		}

		// Every later step reads this model, so a launch without one fails at once.
		if (mWorkoutModel == null) {
			throw new NullPointerException(
					"Started PerformWorkoutIntroActivity without a workout");
		}
		
		TwiikTitleBar titleBar = (TwiikTitleBar)findViewById(R.id.twiik_title_bar);
		Model coachInfo = mWorkoutModel.getModel("coachinfo");
		if(coachInfo != null){
			titleBar.setTitle(coachInfo.getString("product"));
		}else{
			titleBar.setTitle(mWorkoutModel.getString("title"));
		}
		titleBar.setBackFinishes(this);

		// On recreation the fragment manager restores the fragment itself; adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager()
					.beginTransaction()
					.add(R.id.perform_workout_intro_activity_content,
							new PerformWorkoutIntroFragment()).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		shapeLinkManager.start(getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		shapeLinkManager.shouldStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes on whatever code and data come back, including a cancel, so this screen closes
		// after any child activity returns.
		setResult(resultCode, data);
		finish();
	}

	/*
	 * currently saves only the workoutModel. This can be used for debugging
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVED_WORKOUT_MODEL, mWorkoutModel);
	}

	protected Model getWorkoutModel() {
		return mWorkoutModel;
	}
	
	public ShapeLinkManager getShapeLinkManager(){
		return shapeLinkManager;
	}
}
