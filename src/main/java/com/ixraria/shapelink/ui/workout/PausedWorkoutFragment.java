/*
 * Shows the pause overlay for a timed workout: a list whose header rows hold the controls (time,
 * resume, skip, end, switch to reps view) over a blurred workout image, then a "next exercise"
 * label, then each workout item from the current index onward. The view grows in with a circular
 * reveal from a point the caller gives, and every close path shrinks it back before telling the
 * calling TimedWorkoutFragment to unPause. buildHeaderView loads the workout model and its lists,
 * so it must run before the adapter is set, because ExercisesAdapter reads those lists. Exercise
 * rows can be expanded one at a time by swapping their click listeners between Maximiser and
 * Minimiser.
 */
package com.ixraria.shapelink.ui.workout;

import android.animation.Animator;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.util.ImageUtils;
import com.ixraria.shapelink.ui.util.LatoBlackTextView;
import com.ixraria.shapelink.ui.util.Utilities;
import com.ixraria.shapelink.ui.util.imagetransform.RoundedCornersTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.twiik.twiikapp.R;

/**
 *  This is shown over the top of the time circle when the user has hit pause. */
public class PausedWorkoutFragment extends Fragment {

	private Model mWorkoutModel;
	private TimedWorkoutFragment mTimedWorkoutFragment;
	/**
	 * Elapsed-time text for the header; when null the time view is hidden.
	 */
	private String mTimeString = null;
	/**
	 * When true, the skip button reads as skipping the rest period instead of the item.
	 */
	private boolean mRest = false;
	/**
	 * Position in the workout order of the item in progress; the adapter lists that item and all
	 * the ones after it.
	 */
	private int mCurrentIndex;
	/**
	 * Centre of the opening circular reveal, in this view's coordinates.
	 */
	private int mRcx;
    private int mRcy;
    /**
     * Used only to size the opening reveal radius.
     */
    private int mWidth;
    private int mHeight;
	/**
	 * Thumbnail size for exercise rows, worked out in onCreateView before any row is bound.
	 */
	private int mThumbHeight;
	private int mThumbWidth;
	/**
	 * The one exercise row currently expanded, or null; cleared when that row is recycled for
	 * another item.
	 */
	private PerformWorkoutExerciseItemView mExpandedView;

	/**
	 * The ListView itself, used as the scene root for the expand and collapse transitions.
	 */
	ViewGroup mRoot;
	private List<Model> mWorkoutOrder;
	private List<Model> mExercises;

	/**
	 * Fills the fields directly and registers the caller as target fragment, so onCreateView can
	 * fetch the caller again through getTargetFragment.
	 */
	public static PausedWorkoutFragment getInstance(TimedWorkoutFragment caller, int rcx, int rcy, int width, int height, String timeString, boolean rest,
			int currentIndex){
		PausedWorkoutFragment me = new PausedWorkoutFragment();
	    me.mRcx = rcx;
	    me.mRcy = rcy;
	    me.mWidth=width;
	    me.mHeight=height;
	    me.mTimedWorkoutFragment = caller;
	    me.setTargetFragment(caller, 0);
	    me.mTimeString = timeString;
	    me.mRest = rest;
	    me.mCurrentIndex = currentIndex;
		return me;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// the caller again, should the fragment manager have restored this fragment
		mTimedWorkoutFragment = (TimedWorkoutFragment) getTargetFragment();
		Resources res = getResources();
		// Row height less one standard margin above and below; for example a 96 px row with 8 px
		// margins gives an 80 px tall thumbnail.
		mThumbHeight = res.getDimensionPixelSize(R.dimen.perform_workout_list_item_height) - 2 * res.getDimensionPixelOffset(R.dimen.standard_margin);
		mThumbWidth = res.getDimensionPixelSize(R.dimen.perform_workout_thumbnail_width);
		ListView view = (ListView) inflater.inflate(R.layout.paused_workout_fragment, container, false);

		// Adds the controls header first and the "next exercise" label second, so the label sits
		// between the controls and the list of items.
		View header = buildHeaderView(view);
		view.addHeaderView(header);

		TextView tv = new LatoBlackTextView(getActivity().getApplicationContext());
		tv.setText(R.string.next_exercise);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_normal));
		int standardMargin = getResources().getDimensionPixelSize(R.dimen.standard_margin);
		tv.setPadding(standardMargin, standardMargin, standardMargin, standardMargin);
		view.addHeaderView(tv);
		// The adapter is set only after buildHeaderView has filled mWorkoutOrder and mExercises.
		view.setAdapter(new ExercisesAdapter());
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Removing the listener makes the reveal play on the first layout only; otherwise
				// each relayout would restart it.
				v.removeOnLayoutChangeListener(this);
				int duration = getActivity().getResources().getInteger(android.R.integer.config_longAnimTime);

		        // The diagonal of the given size is enough to cover the view from any centre
		        // inside it; for 300 by 400 the radius is 500.
		        float finalRadius = (float) Math.sqrt(mWidth * mWidth + mHeight * mHeight);
		        Animator anim = ViewAnimationUtils.createCircularReveal(v, mRcx, mRcy, 0.0f, finalRadius);
		        anim.setDuration(duration);
		        anim.setInterpolator(new FastOutSlowInInterpolator());
		        anim.start();
			}
		});

		mRoot = view;
		return view;
	}

	private View buildHeaderView(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
		View view = inflater.inflate(R.layout.paused_workout_fragment_header, container, false);

		// Loads the model and both lists here, so they come from the hosting
		// PerformWorkoutActivity.
		mWorkoutModel = ((PerformWorkoutActivity) getActivity()).getWorkoutModel();
		mWorkoutOrder = mWorkoutModel.getModelList("workout_order");
		mExercises = mWorkoutModel.getModelList("strength_exercises");

        view.findViewById(R.id.paused_workout_fragment_header_togglebutton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
		        // Swaps the whole activity content to the reps-style workout screen with a card
		        // flip.
		        RepsWorkoutFragment fragment = new RepsWorkoutFragment();
		        getFragmentManager().beginTransaction()
		                .setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out)
		                .replace(R.id.perform_workout_activity_content, fragment)
		                .commit();
            }

        });
		view.findViewById(R.id.paused_workout_fragment_header_play).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resume needs no extra action; the empty runnable lets doAndClose just shrink the
				// overlay and unpause, centred on the button.
				doAndClose(new Runnable() {

					@Override
					public void run() {
					}

				}, (int) v.getX() + v.getWidth()/2, (int) v.getY() + v.getHeight()/2);
			}
		});

		TextView timeText = (TextView) view.findViewById(R.id.paused_workout_fragment_header_time);
		if (mTimeString != null) {
			timeText.setText(mTimeString);
		} else {
			timeText.setVisibility(View.GONE);
		}

		Button skipButton = (Button) view.findViewById(R.id.paused_workout_fragment_header_skip);
		// Only the label changes; the click below calls skipItem either way.
		if (mRest) {
			skipButton.setText(R.string.Skip_rest);
		}
		skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				doAndClose(new Runnable() {

					@Override
					public void run() {
						// Runs before unPause, so the caller has already moved on when it resumes.
						mTimedWorkoutFragment.skipItem();
					}

				}, (int) v.getX() + v.getWidth()/2, (int) v.getY() + v.getHeight()/2);
			}

        });

		Button endButton = (Button) view.findViewById(R.id.paused_workout_fragment_header_end);
		endButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Ending is left to the activity's own back handling.
				getActivity().onBackPressed();
			}

        });

		// The header background is the workout's image, blurred, darkened and cropped square.
		Bitmap bm = ImageUtils.blurResource(Utilities.getWorkoutBgImageId(getActivity(), mWorkoutModel.getString("icon_id"), mWorkoutModel.getString("type")), getActivity().getApplicationContext());
		ImageUtils.darken(bm);
		bm = ImageUtils.square(bm, true);
		view.setBackground(new BitmapDrawable(getResources(), bm));

		return view;
	}

	/**
	 * Closes the overlay: runs the given action, hides this view and calls unPause on the caller,
	 * after a circular shrink centred on (rcx, rcy).
	 */
	private void doAndClose(final Runnable stuff, int rcx, int rcy) {

		View container = getView();
		// With no view yet there is nothing to animate, so the action and unPause run at once.
		if (container == null) {
			stuff.run();
			mTimedWorkoutFragment.unPause(this);
			return;
		}
		int width = container.getWidth();
		int height = container.getHeight();

		// get the final radius for the clipping circle
		float finalRadius = (float) Math.sqrt(width * width + height * height);

		// create the animator for this view (the end radius is zero)
		Animator anim = ViewAnimationUtils.createCircularReveal(container, rcx, rcy, finalRadius, 0.0f);
		// Same duration and easing as the opening reveal.
		anim.setDuration(getActivity().getResources().getInteger(android.R.integer.config_longAnimTime));
		anim.setInterpolator(new FastOutSlowInInterpolator());


		anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
				stuff.run();
				// Once the reveal ends the view is no longer clipped, so hiding it keeps it from
				// showing again at full size before it is removed.
				getView().setVisibility(View.INVISIBLE);
				mTimedWorkoutFragment.unPause(PausedWorkoutFragment.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
				// the animator ends after a cancel too: close once
				animation.removeListener(this);
				stuff.run();
				getView().setVisibility(View.INVISIBLE);
				mTimedWorkoutFragment.unPause(PausedWorkoutFragment.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
		anim.start();

	}

	/**
	 * Linear search of the exercise list by its "id" field; returns null when nothing matches.
	 */
	private Model getExercise(int exerciseId) {
		for (Model model : mExercises) {
			if (model.getInt("id") == exerciseId) {
				return model;
			}
		}
		return null;
	}

    private class ExercisesAdapter extends BaseAdapter {

		/**
		 * These four values must stay 0 to 3 to agree with getViewTypeCount, so a recycled view
		 * always comes from the layout its type expects, which the casts in getView rely on.
		 */
		private static final int VIEW_TYPE_EXERCISE = 0;
		private static final int VIEW_TYPE_REST = 1;
		private static final int VIEW_TYPE_LAP = 2;
		private static final int VIEW_TYPE_BLOCK = 3;

		private Picasso picasso = Picasso.with(getContext());

		@Override
		public int getCount() {
			// Rows start at the current item: with 10 items in the order and index 3, there are 7
			// rows and row 0 shows item 3. ListView keeps its header rows out of these positions.
			return mWorkoutOrder.size() - mCurrentIndex;
		}

		@Override
		public Model getItem(int position) {
			return mWorkoutOrder.get(position + mCurrentIndex);
		}

		@Override
		public long getItemId(int i) {
			return i + mCurrentIndex;
		}

		/**
		 * Any type other than exercise, lap or block is shown as a rest row.
		 */
		@Override
		public int getItemViewType(int position) {
			Model item = getItem(position);
			String type = item.getString("type");

			if ("exercise".equals(type)) {
				return VIEW_TYPE_EXERCISE;
			} else if ("lap".equals(type)) {
				return VIEW_TYPE_LAP;
			} else if ("block".equals(type)) {
				return VIEW_TYPE_BLOCK;
			} else {
				return VIEW_TYPE_REST;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Model item = getItem(position);
			Model data = item.getModel("data");

			if (getItemViewType(position) == VIEW_TYPE_REST) {
				View rootView = view;

				// The image is loaded only when the row is first inflated; a reused rest row keeps
				// its image, which is the same workout image for every rest row.
				if (rootView == null) {
					rootView = LayoutInflater
							.from(getContext())
							.inflate(R.layout.perform_workout_rest_item, parent, false);

					int imageResId = Utilities.getWorkoutBgImageId(getActivity(),
							mWorkoutModel.getString("icon_id"), mWorkoutModel.getString("type"));
					picasso
							.load(imageResId)
							.resizeDimen(R.dimen.perform_workout_thumbnail_width, R.dimen.perform_workout_rest_thumbnail_height)
							.transform(new RoundedCornersTransform(true))
							.into(((ImageView) rootView.findViewById(R.id.perform_workout_rest_item_image)));
				}

				((TextView) rootView.findViewById(R.id.perform_workout_rest_item_text)).setText(
						getString(R.string.seconds_short, data.getInt("duration")));
				return rootView;
			} else if (getItemViewType(position) == VIEW_TYPE_LAP) {
				View rootView = view;

				if (rootView == null) {
					rootView = LayoutInflater
							.from(getContext())
							.inflate(R.layout.perform_workout_laps_item, parent, false);
				}

				// The lap and block layouts are a bare TextView, so the row itself is cast.
				TextView tv = (TextView) rootView;
				tv.setTextColor(getResources().getColor(R.color.white));
				tv.setText(getString(R.string.lap_x, item.getInt("lap_number"), item.getInt("lap_count")));
				return rootView;
			} else if (getItemViewType(position) == VIEW_TYPE_BLOCK) {
				View rootView = view;

				if (rootView == null) {
					rootView = LayoutInflater
							.from(getContext())
							.inflate(R.layout.perform_workout_block_item, parent, false);
				}

				TextView tv = (TextView) rootView;
				tv.setTextColor(getResources().getColor(R.color.white));
				tv.setText(item.getString("title"));
				return rootView;
			} else {
				// Exercise rows look up the full exercise by the id stored in the item's data.
				Model exercise = getExercise(data.getInt("exercise_id"));

				PerformWorkoutExerciseItemView rootView = (PerformWorkoutExerciseItemView) view;

				if (rootView == null) {
					rootView = (PerformWorkoutExerciseItemView) LayoutInflater
							.from(getContext())
							.inflate(R.layout.perform_workout_expandable_timed_list_item, parent, false);

					TextView titleView = (TextView) rootView.findViewById(R.id.perform_workout_timed_list_item_title);
					TextView textView = (TextView) rootView.findViewById(R.id.perform_workout_timed_list_item_text);
					TextView durationView = (TextView) rootView.findViewById(R.id.perform_workout_timed_list_item_duration);

					int textColor = getResources().getColor(R.color.white);
					textView.setTextColor(textColor);
					titleView.setTextColor(textColor);
					durationView.setTextColor(textColor);
				} else {
					// A reused row now shows another item, so it is collapsed and is no longer
					// counted as the expanded one.
					if (rootView == mExpandedView) {
						mExpandedView = null;
					}
					rootView.minimiseView();
				}

				TextView title = (TextView) rootView.findViewById(R.id.perform_workout_timed_list_item_title);
				TextView text = (TextView) rootView.findViewById(R.id.perform_workout_timed_list_item_text);
				TextView duration = (TextView) rootView.findViewById(R.id.perform_workout_timed_list_item_duration);
				ImageView image = (ImageView) rootView.findViewById(R.id.perform_workout_timed_list_item_image);
				String durationText = "";

				// Only "time" and "reps" fill the text; any other execution type leaves it empty.
				switch (data.getString("execution_type")) {
				case "time":
					durationText = getString(R.string.seconds_short, data.getInt("duration"));
					break;
				case "reps":
					int reps = data.getInt("reps");
					float weight = data.getFloat("weight");
					// The weight is rounded to tenths and written without a trailing ".0": 12.5
					// gives tens 125 and "12.5", while 12.04 gives tens 120 and "12".
					int tens = Math.round(10.0f * weight);
					int decimal = tens % 10;
					// With no weight, the text is just the reps in plural form.
					if (weight == 0.0f) {
						durationText = getResources().getQuantityString(R.plurals.reps, reps, reps);
					} else {
						durationText = getString(R.string.x_times_y_kg, reps, "" + tens / 10 + ((decimal == 0) ? "" : "." + decimal));
					}

					break;
				}

				duration.setText(durationText);
				title.setText(exercise.getString("name"));

				String coachInstruction = data.getString("coach_instruction");
				String instruction = exercise.getString("instruction");
				// An empty coach note falls back to the exercise instruction; when both are
				// present they are joined by a blank line, as in "Keep back straight\n\nLift
				// slowly".
				if (coachInstruction == null || coachInstruction.length() <= 0) {
					coachInstruction = instruction;
				} else if (instruction != null && instruction.length() > 0) {
					coachInstruction += "\n\n" + instruction;
				}
				text.setText(coachInstruction);
				String iconUrl;
				String youtubeVideoId;

				Model video = exercise.getModel("video");
				if (video != null) {
					// With a video, the thumbnail is the video's still image from YouTube, fetched
					// by its id, and that id is passed on for expanding; without one, the workout
					// image is shown and the id is null.
					iconUrl = "https://img.youtube.com/vi/" + video.getString("id") + "/mqdefault.jpg";
					picasso
							.load(iconUrl)
							.resize(mThumbWidth, mThumbHeight)
							.transform(new RoundedCornersTransform(false))
							.into(image);
					youtubeVideoId = video.getString("id");
				} else {
					youtubeVideoId = null;
					int imageResId = Utilities.getWorkoutBgImageId(getActivity(),
							mWorkoutModel.getString("icon_id"), mWorkoutModel.getString("type"));
					picasso
							.load(imageResId)
							.resize(mThumbWidth, mThumbHeight)
							.transform(new RoundedCornersTransform(false))
							.into(image);
				}

				// A fresh Maximiser is set on every bind, so a reused row always starts out
				// collapsed.
				rootView.setOnClickListener(new Maximiser(youtubeVideoId));
				return rootView;
			}
		}

	}

	private class Maximiser implements View.OnClickListener {

		String mYoutubeVideoId;

		Maximiser(String youtubeVideoId) {
			mYoutubeVideoId = youtubeVideoId;
		}

		@Override
		public void onClick(View v) {
			// Starting the transition before the size change animates both this row's growth and
			// any other row's collapse.
			TransitionManager.beginDelayedTransition(mRoot);
			if (mExpandedView != null) {
				mExpandedView.minimiseView();
			}

			// The clicked row becomes the expanded one, so expanding another row later collapses
			// this one first.
			mExpandedView = (PerformWorkoutExerciseItemView)v;
			mExpandedView.expandView(mYoutubeVideoId);
			// The next click on this row collapses it.
			v.setOnClickListener(new Minimiser(mYoutubeVideoId));
		}
	}

	private class Minimiser implements View.OnClickListener {

		String mYoutubeVideoId;

		Minimiser(String youtubeVideoId) {
			mYoutubeVideoId = youtubeVideoId;
		}

		@Override
		public void onClick(View v) {
			TransitionManager.beginDelayedTransition(mRoot);

			((PerformWorkoutExerciseItemView)v).minimiseView();

			// Puts back a Maximiser with the same video id, so the row can expand again.
			v.setOnClickListener(new Maximiser(mYoutubeVideoId));
		}
	}

}
