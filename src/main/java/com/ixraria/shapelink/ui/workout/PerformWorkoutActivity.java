package com.ixraria.shapelink.ui.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.reactnativebridge.NavigationUtils;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.PerformPlannedWorkoutRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.ui.util.Log;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.twiik.twiikapp.R;

public class PerformWorkoutActivity extends YouTubeBaseActivity {

	private static final String KEY_WORKOUT_START_TIME = "start_time";
	private static final String SAVED_WORKOUT_MODEL = "saved_workout_model";
	protected static final String KEY_PERFORMED_EXERCISE = "performed";
	protected static final String KEY_CURRENT_EXERCISE = "current_exercise";
	protected static final String CACHED_WEIGHTS_STORAGE = "expanded_reps_view_cached_weights";
	public static final String EXTRA_WORKOUT = "workout";
	public static final String EXTRA_LIST_MODE = "list_mode";
	public static final String RESULT_ID = "id";
	/**
	 * An exercise was successfully performed
	 */
	public static final int RESULT_SOMETHING_CHANGED = 2;

	private long mWorkoutStartTime;
	private Model mWorkoutModel;
	private WorkoutAudioHandler mAudioHandler;

	private ShapeLinkManager shapeLinkManager;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shapeLinkManager = new ShapeLinkManager(getApplication());
		shapeLinkManager.toggleSync(true);
		
		mAudioHandler = new WorkoutAudioHandler();
		mAudioHandler.loadSounds(this.getApplicationContext());
		Log.init(this);
		setContentView(R.layout.perform_workout_activity);

		if (savedInstanceState != null) {
			mWorkoutModel = (Model) savedInstanceState
					.getSerializable(SAVED_WORKOUT_MODEL);
			// A start time of 0 means none was saved, so the clock restarts from now.
			mWorkoutStartTime = savedInstanceState.getLong(KEY_WORKOUT_START_TIME, 0);
			if(mWorkoutStartTime == 0)
				mWorkoutStartTime = System.currentTimeMillis();
		} else {
			mWorkoutModel = (Model) getIntent().getSerializableExtra(EXTRA_WORKOUT);
			mWorkoutStartTime = System.currentTimeMillis();
			// Unpacking runs only on a fresh start. The saved model was stored already unpacked,
			// and unpacking it again would expand its laps a second time.
			unpackModel();
		}

		if (mWorkoutModel == null) {
			throw new NullPointerException(
					"Started PerformWorkoutActivity without a workout");
		}

		if (savedInstanceState != null) {
			// the fragment manager restored the workout's fragments
		} else if (getIntent().getBooleanExtra(EXTRA_LIST_MODE, false)) {
			// List mode shows the reps fragment. Otherwise, and by default, the timed one is
			// shown.
			getFragmentManager()
					.beginTransaction()
					.add(R.id.perform_workout_activity_content,
							new RepsWorkoutFragment()).commit();
		} else {
			getFragmentManager()
					.beginTransaction()
					.add(R.id.perform_workout_activity_content,
							new TimedWorkoutFragment()).commit();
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
	protected void onDestroy() {
		super.onDestroy();
		mAudioHandler.release();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the launched activity ends the workout. Any other result leaves it
		// running.
		if(resultCode == Activity.RESULT_OK){
			setResult(RESULT_SOMETHING_CHANGED);
			finish();
		}
	}

	/*
	 * saves the workoutModel and the workout start time. This can be used for
	 * debugging
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVED_WORKOUT_MODEL, mWorkoutModel);
		outState.putLong(KEY_WORKOUT_START_TIME, mWorkoutStartTime);
	}

	protected WorkoutAudioHandler getAudioHandler() {
		return mAudioHandler;
	}

	protected void save() {
		// a copy is packed and sent, so the workout goes on unchanged should the save fail
		final Model workoutModel = mWorkoutModel;
		mWorkoutModel = workoutModel.clone();
		// remove info on section we are currently in
		mWorkoutModel.remove(KEY_CURRENT_EXERCISE);
		packWorkoutModel();
		// set a workout date, stored as "yyyy-MM-dd"
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		mWorkoutModel.put("date", dateFormat.format(new Date()));

		// get duration since start of workout
		long duration = System.currentTimeMillis() - mWorkoutStartTime;
		// Integer division truncates to whole seconds: 95 500 ms since the start is sent as 95.
		mWorkoutModel.put("duration", duration / 1000);
		// in seconds
		mWorkoutModel.put("duration_unit", "seconds");

		PerformPlannedWorkoutRequest postRequest = new PerformPlannedWorkoutRequest(
				mWorkoutModel);
		// Point the field back at the unpacked model the fragments use. Only the request holds the
		// packed model.
		mWorkoutModel = workoutModel;

		showLoadingSpinner();

		shapeLinkManager.execute(postRequest, new ModelListener() {
			@Override
			public void onRequestSuccess(Model result) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra(RESULT_ID, result.getString("id"));
				NavigationUtils.onActivityLogged(result.getString("id"));
				setResult(RESULT_SOMETHING_CHANGED, resultIntent);
				finish();
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.connection_error_title),
						Toast.LENGTH_SHORT).show();
				// The activity stays open so the user can try saving again. The on-screen model
				// was restored before the request.
				PerformWorkoutActivity.this.hideLoadingSpinner();
			}
		});
	}
	
	private void showLoadingSpinner() {
		View loadingSpinner = findViewById(R.id.perform_workout_activity_loadingspinner);
		loadingSpinner.setVisibility(View.VISIBLE);
	}

	private void hideLoadingSpinner() {
		View loadingSpinner = findViewById(R.id.perform_workout_activity_loadingspinner);
		loadingSpinner.setVisibility(View.GONE);
	}
	

	protected Model getWorkoutModel() {
		return mWorkoutModel;
	}

	@Override
	public void onBackPressed() {
		// Back never closes directly. Save finishes only once the request succeeds, Close
		// discards, and Cancel keeps the workout open.
		showSaveDialog();
	}

	private void showSaveDialog() {
		new AlertDialog.Builder(this, R.style.AlertDialog)
				.setPositiveButton(R.string.Save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								PerformWorkoutActivity.this.save();
							}
						})
				.setNegativeButton(R.string.Cancel, null)
				.setNeutralButton(R.string.Close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// without saving
								PerformWorkoutActivity.this.finish();
							}
						})
				.setMessage(R.string.Do_you_want_to_save_before_closing)
				.create().show();
	}

	/**
	 * unpacks the workout: every lap is expanded into its exercises, once per
	 * iteration, with block headlines and lap markers in between. The model is
	 * marked with a field 'unpacked'
	 */
	private void unpackModel() {
		// get the workout order from the model
		List<Model> oldOrderList = mWorkoutModel.getModelList("workout_order");

		// create a new order list, and preparse it
		List<Model> newOrderList = new ArrayList<Model>();

		int blocksWithoutNameFound = 0;
		boolean blockWithNameFound = false;

		for (Model currentModel : oldOrderList) {
			if (currentModel.getString("type").equals("lap")) {
				Model currentDataModel = currentModel.getModel("data");
				// iterations is set to one; the app duplicates the lap
				// data itself instead of the server
				int iterations = currentDataModel.getInt("iterations");
				// Lap markers clone this data, so each carries iterations 1 while the loop below
				// still uses the original count.
				currentDataModel.put("iterations", 1);

				String title = currentDataModel.getString("name");
				// if we have blocks that are not named, increment a
				// variable and generate a name for it
				if (title == null || title.length() == 0) {
					blocksWithoutNameFound++;
					// Only unnamed blocks are counted, so the second unnamed lap is numbered 2
					// however many named ones come before it.
					title = getString(R.string.block_x,
							Integer.valueOf(blocksWithoutNameFound));
				} else {
					blockWithNameFound = true;
				}
				// this is to add headlines to the exercises
				newOrderList.add(Model.of("type", "block", "title", title));
				// Example: a lap of exercises a and b with 3 iterations becomes block, lap 1/3, a,
				// b, lap 2/3, a', b', lap 3/3, a'', b''. With 0 iterations only the headline is
				// added.
				for (int i = 0; i < iterations; i++) {
					// build a lap model (so walkthrough view can include
					// Lap X/y). Only if it makes sense to do so
					if (iterations > 1) {
						// A single iteration gets no marker, so its exercises sit in the order as
						// plain top-level items.
						newOrderList.add(Model.of("type", "lap", "lap_count",
								iterations, "lap_number", i + 1, "data",
								currentDataModel.clone()));
					}

					List<Model> currentExerciseList = currentModel
							.getModel("data").getModelList("lap_order");
					// the first time just use the models, so we do not have to
					// bother duplicating. The others we just copy so that the
					// markings can be separated
					if (i == 0)
						newOrderList.addAll(currentExerciseList);
					else
						for (Model currentExercise : currentExerciseList)
							newOrderList.add(currentExercise.clone());
				}
			} else { // just add all other models (all are not "laps")
				newOrderList.add(currentModel);
			}
		}
		// Headlines are kept only when at least one lap is named or there are two or more unnamed
		// ones. A lone unnamed lap gets none.
		if (!blockWithNameFound && blocksWithoutNameFound < 2) {
			// strip all blocks from the new order list
			for (int i = 0; i < newOrderList.size(); i++) {
				Model currentModel = newOrderList.get(i);
				if (currentModel.getString("type").equals("block")) {
					// remove this block
					newOrderList.remove(i);
					// Step back so the element shifted into index i is checked too.
					i--;
				}
			}
		}
		// and replace old data with new one
		mWorkoutModel.put("workout_order", newOrderList);
		// also set an indicator, that this is not from the server.
		// only items that are marked "performed" will be set to the server
		// (with "lap" knowing the size of the lap area)
		mWorkoutModel.put("unpacked", true);
	}

	/**
	 * For info; The Model is packed differently than when received. To keep the
	 * data possible to understand from the server side, only performed items
	 * are sent in size of the lap
	 * 
	 */
	private void packWorkoutModel() {

		// Only an unpacked model is packed, and the flag is removed so it is not sent.
		if (mWorkoutModel.getBoolean("unpacked", false)) {			
			mWorkoutModel.remove("unpacked");
			// get the current workout order
			List<Model> workoutOrderList = mWorkoutModel
					.getModelList("workout_order");
			// create a new list for the workout order
			List<Model> newWorkoutOrderList = new ArrayList<Model>();
			// get the size before we start iterating over it
			int listSize = workoutOrderList.size();
			// (and add them to this new list) (only if performed)
			for (int i = 0; i < listSize; i++) {
				

				// take first model
				// if it is a lap
				Model currentModel = workoutOrderList.get(i);
				if (currentModel.getString("type").equals("lap")) {
					// copy the lap model (each iteration holds the number of
					// items for the lap)
					// prepare a data model
					Model currentDataModel = currentModel.getModel("data");
					// lap order in the lap model of this data model
					List<Model> lapOrderList = currentDataModel
							.getModelList("lap_order");
					// get the size of it, which will be the number of entities
					// in a lap
					int lapSize = lapOrderList.size();
					// prepare a list of items that are actually touched

					List<Model> newLapOrder = new ArrayList<Model>(lapSize);
					// copy the next 'lapsize' elements. They are immediately
					// behind this one
					for (int laps = 0; laps < lapSize; laps++) {
						try {
							// Pre-increment consumes the entries after the marker, so the outer
							// loop resumes past this iteration. Example: lap 2/3 of a, b with only
							// a' performed is sent as a lap whose lap_order is [a'].
							Model lapModel = workoutOrderList.get(++i);
							if (lapModel.getBoolean(KEY_PERFORMED_EXERCISE,
									false)) {
								lapModel.remove(KEY_PERFORMED_EXERCISE);
								newLapOrder.add(lapModel);
							}
						} catch (IndexOutOfBoundsException e) {
							// The list ended before the lap was filled. The failure is logged and
							// tracked, and the lap keeps the items collected so far.
							Log.exception(e);
							String product = null;
							Model coachinfo = mWorkoutModel.getModel("coachinfo");
							if(coachinfo != null)
								product = coachinfo.getString("product");
							Log.trackWorkoutFail(product, mWorkoutModel.getString("title"), "Not enough exercises to fill lap.");
							break;
						}
					}
					// and write the new lap order into the lap data
					currentDataModel.put("lap_order", newLapOrder);
					currentModel.put("data", currentDataModel);

					// Every lap marker is kept, even when none of its items was performed.
					newWorkoutOrderList.add(currentModel);
				} // if not a lap, but a single performed exercise, just copy
					// and remove "performed" field
				else if (currentModel.getString("type").equals("exercise")) {
					// check if it is performed
					if (currentModel.getBoolean(KEY_PERFORMED_EXERCISE, false)) {
						// remove the KEY_PERFORMED_EXERCISE property, so the
						// server does not have to deal with it
						currentModel.remove(KEY_PERFORMED_EXERCISE);
						newWorkoutOrderList.add(currentModel);
						
					}
				}// or if it is a rest
				else if (currentModel.getString("type").equals("rest")) {
					// check if it is performed
					if (currentModel.getBoolean(KEY_PERFORMED_EXERCISE, false)) {
						// remove the KEY_PERFORMED_EXERCISE property, so the
						// server does not have to deal with it
						currentModel.remove(KEY_PERFORMED_EXERCISE);
						newWorkoutOrderList.add(currentModel);
						
					}
				}
				// if it is a block, do not do anything with it
				// (Even do not add to the new order list)
				// everything else is copied directly
				else if (!currentModel.getString("type").equals("block")) {
					// Types other than lap, exercise, rest and block are kept whether performed or
					// not.
					newWorkoutOrderList.add(currentModel);
				}
			}
			// put the new list into it
			mWorkoutModel.put("workout_order", newWorkoutOrderList);
		}

	}
	
	/**
	 * Example: getKey("42", "10") gives "42_10", and the one-argument form gives "42_default".
	 */
	protected static String getKey(String exerciseId, String reps){
		return exerciseId + "_" + reps;
	}
	
	protected static String getKey(String exerciseId){
		return exerciseId + "_default";
	}
}
