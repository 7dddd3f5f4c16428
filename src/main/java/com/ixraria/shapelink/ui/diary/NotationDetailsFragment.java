/*
 * Shows the details screen for one diary notation (workout, image, measure or task) and the
 * actions on it: comments, likes, a route map, sharing, performing a planned workout, editing and
 * deleting. setupUi first loads the current user, then either fetches the notation or takes it
 * from BackgroundData, and every path ends in updateViewListener, which rebuilds the whole view
 * from the result. Fetches that can be repeated are kept in currentRequest; refresh and reload
 * rerun it into the same listener. Actions set needRefresh and usually call refresh afterwards.
 * The hosting activity is cast to Callback for editing and for finishing a delete, so it must
 * implement that interface.
 */
package com.ixraria.shapelink.ui.diary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.model.Workout;
import com.ixraria.shapelink.logic.model.WorkoutComment;
import com.ixraria.shapelink.logic.model.WorkoutCommentUser;
import com.ixraria.shapelink.logic.request.LoadableModelRequest;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.ModelRequest;
import com.ixraria.shapelink.logic.request.account.GetUserRequest;
import com.ixraria.shapelink.logic.request.diary.DeleteNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRequest;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.shapelink.logic.request.diary.PerformPlannedWorkoutRequest;
import com.ixraria.shapelink.logic.request.diary.SaveImageNotationCommentRequest;
import com.ixraria.shapelink.logic.request.diary.SaveWorkoutCommentRequest;
import com.ixraria.shapelink.logic.request.friends.ToggleImageNotationPeppRequest;
import com.ixraria.shapelink.logic.request.friends.ToggleWorkoutPeppRequest;
import com.ixraria.shapelink.logic.request.statistics.PostGwenShareEvent;
import com.ixraria.shapelink.logic.service.OfflineDataManager;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.profiles.ProfileActivity;
import com.ixraria.shapelink.ui.shared.ReloadableFragment;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.streamlist.ItemView;
import com.ixraria.shapelink.ui.streamlist.NotationItemHolder;
import com.ixraria.shapelink.ui.streamlist.NotationListAdapter;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.Utilities;
import com.ixraria.shapelink.ui.workout.PerformWorkoutIntroActivity;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements OnMapReadyCallback so that updateMap can pass this fragment to getMapAsync. The
 * reload method of ReloadableFragment reruns the stored request.
 */
public class NotationDetailsFragment extends ShapeLinkFragment implements ReloadableFragment, OnMapReadyCallback {
	/**
	 * Passed back to the adapter as the convertView on each render, so later renders rebind the
	 * same row view instead of inflating a new one.
	 */
	View detailView;

	NotationListAdapter notationListAdapter;

	/**
	 * These three fields copy S.Workout and its nested members once, at construction. Later code
	 * uses them only as key holders in Model lookups, such as workout.comments, comment.created_at
	 * and user.image.
	 */
	Workout workout = S.Workout;
	WorkoutComment comment = workout.Comment;
	WorkoutCommentUser user = comment.User;
	/**
	 * Set to true before any action that may change the notation and read through getNeedRefresh.
	 * Nothing in this class sets it back to false.
	 */
	private boolean needRefresh = false;
	/**
	 * The tag of detailView, re-read after every adapter bind. setupUserHeader, updateMap,
	 * updateShareIcons and onMapReady all dereference it, so they work only after the first
	 * render.
	 */
	private NotationItemHolder notationItemHolder;
	/**
	 * Decided in updateViewListener on each render. It picks the options menu and guards the edit
	 * actions, and stays false until a notation with an id has loaded.
	 */
	private boolean isMine = false;
	/**
	 * True while the loaded notation's status is "planned". onCreateOptionsMenu checks it first,
	 * so a planned notation gets no edit action even when it is the user's own.
	 */
	private boolean planned = false;

	private SupportMapFragment mapFragment;
	private ViewGroup commentArea;
	private EditText inputComment;
	private ViewGroup comments;
	private View likeArea;
	private TextView peppUsername;
	private TextView peppText;
	private ImageView peppButton;

	/**
	 * Callback contract for the host activity. The activity is cast to this interface without a
	 * check in onOptionsItemSelected, deleteNotation and onCreateView.
	 */
	public interface Callback {
		void editNotation(Model notation, boolean step);
		void done();
	}

	/**
	 * Argument keys read in onCreateView. setupUi also reads the S.id and S.Notation.notation_type
	 * argument keys.
	 */
	public final static String ARG_ICON_URL = "icon_url";
	public final static String ARG_ICON_ID = "icon_id";
	public static final String ARG_TITLE = "title";
	/**
	 * The request that reload and refresh rerun. It stays null for image notations, task notations
	 * and workouts taken from background data, until a perform action points it at the performed
	 * workout. While it is null, refresh and reload do nothing.
	 */
	private LoadableModelRequest currentRequest;
	/**
	 * Pairs the current-user request with the listener that starts the notation load.
	 * onActivityResult refreshes it when request code 1 comes back OK.
	 */
	private RequestAndListen getUserRequest;
	private String notationId;
	private String notationType;
	private Model displayedNotation;
	private ImageView workoutBg;
	private LayoutInflater inflater;
	private ViewGroup content;
	private CollapsingToolbarLayout collapsingToolbar;
	private View progress;
	private ImageView workoutIcon;
	private GoogleMap map;
	/**
	 * Bounds of the route, written by updateMap and read by onMapReady to frame the camera.
	 */
	private double leftBound;
	private double rightBound;
	private double topBound;
	private double bottomBound;
	/**
	 * Route polyline built in updateMap and added to the map in onMapReady.
	 */
	private PolylineOptions trace;
	private ViewGroup detailArea;
	private View no_comments_text;
	private ViewGroup writeCommentArea;

	/**
	 * Hides the three header views until the user request answers, so no placeholder name or image
	 * shows meanwhile. On success it fills the name, the avatar (or the no_profile_image drawable
	 * when the URL is null or empty) and the label, then makes the header open that user's
	 * profile. On failure the header stays hidden and a connection toast is shown.
	 */
	private void setupUserHeader(String user_id) {
		notationItemHolder.profileUserName.setVisibility(View.INVISIBLE);
		notationItemHolder.workoutType.setVisibility(View.INVISIBLE);
		notationItemHolder.profileImage.setVisibility(View.INVISIBLE);
		getShapeLinkManager().loadOnce(new GetUserRequest(null, user_id), new ModelListener() {
			@Override
			public void onRequestSuccess(Model result) {
				final Model user = result.getModel("user");
				notationItemHolder.profileUserName.setText(user.getString(S.User.username));
				String profile_image_url = user.getString(S.User.image);
				if (profile_image_url != null && !"".equals(profile_image_url)) {
					Utilities.instance().niceLoad(getActivity(), profile_image_url).into(notationItemHolder.profileImage);
				}
				else {
					notationItemHolder.profileImage.setImageDrawable(getResources().getDrawable(R.drawable.no_profile_image));
				}
				notationItemHolder.profileUserName.setVisibility(View.VISIBLE);
				// The workoutType text is replaced only for image notations. For other types it
				// keeps the text the adapter bound.
				if(displayedNotation.getString(S.Notation.notation_type).equals(S.Notation.Types.image)) {
					notationItemHolder.workoutType.setText(getString(R.string.Posted_image));
				}
				notationItemHolder.workoutType.setVisibility(View.VISIBLE);
				notationItemHolder.profileImage.setVisibility(View.VISIBLE);
				notationItemHolder.userHeader.setVisibility(View.VISIBLE);
				notationItemHolder.userHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ProfileActivity.start(getActivity(), user.getString("id"));
					}
				});
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Toast.makeText(getActivity(), R.string.connection_error_title, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Central renderer that every load path reaches, including refreshes. It rebuilds the toolbar,
	 * the detail row, the action buttons, the ownership-dependent likes and sharing, the map, the
	 * comments and the like list from the given notation.
	 */
	private ModelListener updateViewListener = new ModelListener() {
		@Override
		public void onRequestSuccess(Model result) {

			final Activity activity = getActivity();
			// A detached fragment has no activity, so late results are dropped here.
			if (activity == null) {
				return;
			}
			// A null result, for example from an empty BackgroundData entry on the image or task
			// paths, closes the activity.
			if (result == null) {
				activity.finish();
				return;
			}

			if (result.containsKey("_sync")) {
				String sync = result.getString(OfflineDataManager.SYNC);
				if (sync.equals("DeleteNotation")) {
					activity.finish();
				}
			}
			// The adapter always holds exactly this one item, so getView(0, ...) below renders the
			// current result.
			notationListAdapter.clear();
			notationListAdapter.add(result);
			displayedNotation = result;

			final String notation_type = displayedNotation.getString(S.Notation.notation_type);
			String title = displayedNotation.getString(S.Notation.title);

			// Picks the toolbar title and subtitle. With title "Morning run" and activity
			// "Running", the title is "Morning run" and the subtitle is "Running". With an empty
			// title, the toolbar title becomes "Running" and no subtitle is set in this call.
			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
			String subtitle;
			if ("image".equals(notation_type)) {
				subtitle = getString(R.string.shared_an_image);
			}
			else {
				subtitle = displayedNotation.getString(S.Workout.activity);
			}
			if (title != null && title.length() != 0) {
				toolbar.setSubtitle(subtitle);
			}
			else {
				title = subtitle;
			}
			toolbar.setTitle(title);

			final String icon_id = displayedNotation.getString(S.Notation.icon_id);
			if (icon_id != null && workoutBg != null) {
				int imageId = Utilities.getWorkoutBgImageId(getActivity(), icon_id, displayedNotation.getString(S.Notation.notation_type));
				workoutBg.setImageResource(imageId);
			}

			// The holder is read back from the view's tag because the adapter stores it there. The
			// row is removed and re-added so detailArea holds only the latest bind.
			detailView = notationListAdapter.getView(0, detailView, detailArea);
			notationItemHolder = (NotationItemHolder) detailView.getTag();
			detailArea.removeAllViews();
			detailArea.addView(detailView);

			if (icon_id != null) {
				// The drawable name is built from the icon id; icon_id "12" looks up workout_12.
				// getIdentifier returns 0 when no such drawable exists.
				String resourceName = "workout_" + icon_id;
				int resourceId = getResources().getIdentifier(resourceName, "drawable", getActivity().getPackageName());
				workoutIcon.setImageResource(resourceId);
				// The pop-in animation runs only when the icon first becomes visible. onCreateView
				// starts it GONE, and later refreshes skip the animation.
				if (workoutIcon.getVisibility() != View.VISIBLE) {
					workoutIcon.setVisibility(View.VISIBLE);
					workoutIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pop_in_bounce));
				}
			}


			// "Not performed" deletes the notation after setting RESULT_FIRST_USER as the activity
			// result. On success the activity finishes.
			notationItemHolder.notPerformedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().setResult(Activity.RESULT_FIRST_USER);
					getShapeLinkManager().execute(new DeleteNotationRequest(displayedNotation), new ToastingModelListener(getActivity()) {
						@Override
						protected void onSuccess(Model model) {
							finish();
						}
					});
				}
			});

			// A strength workout with at least one workout_order entry opens
			// PerformWorkoutIntroActivity with request code 123, which onActivityResult handles.
			// Anything else is performed directly through handlePerform; the returned id then
			// becomes a new GetWorkoutRequest in currentRequest, so the refresh loads the
			// performed workout.
			notationItemHolder.performButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					needRefresh = true;
					List<Model> woModels = displayedNotation.getModelList("workout_order");
					getActivity().setResult(Activity.RESULT_FIRST_USER);
					if (S.Workout.Types.strength.equals(displayedNotation.getString(S.Workout.type)) && woModels.size() > 0) {
						Intent intent = new Intent(getContext(), PerformWorkoutIntroActivity.class);
						intent.putExtra("workout", displayedNotation);
						startActivityForResult(intent, 123);
					}
					else {
						handlePerform(displayedNotation, new PerformListener() {
							@Override
							public void handlePerform(Model data) {
								notationId = data.getString(S.id);
								currentRequest = new GetWorkoutRequest(notationId);
								Toast.makeText(getActivity(), getString(R.string.Workout_performed), Toast.LENGTH_SHORT).show();
								refresh();
							}
						});
					}
				}
			});

			if("planned".equals(result.getString(S.Workout.status))) {
				planned = true;
			} else if (planned) { // performed since: its menu has the edit action
				planned = false;
				activity.invalidateOptionsMenu();
			}

			// Task notations load their image's large_url into the header at a height of 300dp;
			// width 0 lets Picasso keep the aspect ratio. The date is reparsed from yyyy-MM-dd and
			// shown as day, short month name and year.
			if(result.getString(S.Notation.notation_type).equals(S.Notation.Types.task)) {
				Model image = result.getModel(S.image);
				if(image != null) {
					String url = image.getString("large_url");
					Utilities.instance()
							.niceLoad(getActivity().getApplicationContext(), url)
							.resize(0, (int)Utilities.getValueInDp(getContext().getResources(), 300))
							.into(workoutBg);
				}

				DateTime date = DateTime.parse(result.getString(S.Notation.date), DateTimeFormat.forPattern("yyyy-MM-dd"));
				DateTimeFormatter formatter = DateTimeFormat.forPattern("dd MMM yyyy");
				notationItemHolder.dateTextView.setText(formatter.print(date));

			}

			// A notation without an id has not been saved, for example background data. It is
			// shown without comments or the write-comment area, and the steps below (likes, map,
			// ownership, options menu) are skipped.
			String notation_id = result.getString(S.id, "");
			if (notation_id.equals("")) {
				commentArea.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				workoutBg.setVisibility(View.VISIBLE);
				writeCommentArea.setVisibility(View.GONE);
				return;
			}

			// Ids containing "offline" skip share setup below.
			boolean offline_notation = notation_id.contains("offline");

			// With no global user id the notation is treated as not mine. A notation without a
			// user_id counts as mine. Otherwise the two ids are compared.
			String userId = ShapeLinkService.getGlobal("user_id");

			if (userId == null) {
				isMine = false;
			}
			else {
				isMine = result.getString(S.Notation.Workout.user_id) != null ? userId.equals(result.getString(S.Notation.Workout.user_id)) : true;
			}

			// Users cannot like their own notation, so the like button is hidden. Sharing is set
			// up only for workouts whose id is not an offline id.
			if (isMine) {
				peppButton.setVisibility(View.GONE);
				if (!offline_notation && result.getString(S.Notation.notation_type).equals(S.Notation.Types.workout)) {
					updateShareIcons(result, notation_id);
				}
			}
			else {
				// Invalidating makes onCreateOptionsMenu rebuild with isMine false, which gives
				// the refresh-only menu unless the notation is planned. The header then shows the
				// author and the posting time, parsed from created_at with the yyyy-MM-dd HH:mm:ss
				// pattern.
				activity.invalidateOptionsMenu();
				notationItemHolder.postedText.setVisibility(View.VISIBLE);
				final DateTime createdAtDate = DateTime.parse(result.getString(S.Notation.created_at), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
				Utilities.timeAgo(activity, notationItemHolder.postedText, createdAtDate);
				setupUserHeader(result.getString(S.Notation.Workout.user_id));

				final boolean wasPepped = result.getBoolean(S.Notation.Workout.pepped, false);

				Utilities.setPeppButton(activity, wasPepped, peppButton);
				peppButton.setVisibility(View.VISIBLE);
				// The new like state is captured at render time as the opposite of the rendered
				// state. Each tap sends that value, and the refresh after the request re-renders
				// from the server's answer.
				final boolean finalPepp = !wasPepped;
				peppButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoadableModelRequest request;
						if (Utilities.toastOffline(activity, R.string.You_need_to_be_online_to_like_or_unlike)) return;
						needRefresh = true;
						// The pressed heart is shown at once, before the request completes.
						peppButton.setImageResource(R.drawable.heart_pressed);
						// Image notations are toggled by the image id, all others by the workout
						// id.
						if (displayedNotation.getString(S.Notation.notation_type).equals(S.Notation.Types.image)) {
							String imageId = result.getString(S.Notation.Image.id);
							request = new ToggleImageNotationPeppRequest(imageId, finalPepp);
						}
						else {
							String workoutId = result.getString(S.Notation.Workout.id);
							request = new ToggleWorkoutPeppRequest(workoutId, finalPepp);
						}
						getShapeLinkManager().execute(request, new RequestListener<Model>() {
							@Override
							public void onRequestFailure(SpiceException spiceException) {
								Log.exception(spiceException);
								Toast.makeText(activity, R.string.connection_error_title, Toast.LENGTH_SHORT).show();
								refresh(); // the heart shows the state the server has
							}

							@Override
							public void onRequestSuccess(final Model model) {
								refresh();
							}
						});
					}
				});
			}

			// Only workout notations try to show a route map.
			if (result.getString(S.Notation.notation_type).equals(S.Notation.Types.workout)) {
				updateMap(result.getString(S.Notation.Workout.id));
			}

			// The comment list is rebuilt from scratch on each render. The "no comments" text
			// stays only when the list is empty.
			if (result.is(S.Notation.notation_type, S.Notation.Types.workout) ||
					result.is(S.Notation.notation_type, S.Notation.Types.image)) {
				comments.removeAllViews();
				commentArea.setVisibility(View.VISIBLE);
				no_comments_text.setVisibility(View.VISIBLE);
				List<Model> commentModels = result.getModelList(workout.comments);
				// Sorts newest first, since b is compared to a. Both timestamps are parsed as ISO
				// first; if either fails, both are parsed with the yyyy-MM-dd HH:mm:ss pattern.
				Collections.sort(commentModels, new Comparator<Model>() {
					@Override
					public int compare(Model ma, Model mb) {
						String stringA = ma.getString(workout.Comment.created_at);
						String stringB = mb.getString(workout.Comment.created_at);
						DateTime a;
						DateTime b;
						try {
							a = DateTime.parse(stringA);
							b = DateTime.parse(stringB);
						}
						catch(Exception e) {
							a = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(stringA);
							b = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(stringB);
						}
						return b.compareTo(a);
					}
				});
				for (Model model : commentModels) {
					no_comments_text.setVisibility(View.GONE);
					addComment(model);
				}
			}

			// Tapping the like area does nothing when there are no likes. Otherwise it opens
			// UserListDisplayActivity with the user model of each like.
			final List<Model> pepps = result.getModelList(S.Notation.Workout.pepps);
			likeArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pepps.isEmpty()) {
						return;
					}

					ArrayList<Model> users = new ArrayList<>();
					for(Model pepp : pepps) {
						users.add(pepp.getModel("user"));
					}
					Intent intent = new Intent(activity, UserListDisplayActivity.class);
					intent.putExtra("users", users);
					startActivity(intent);
				}
			});

			peppText.setVisibility(View.VISIBLE);
			peppUsername.setVisibility(View.VISIBLE);
			Utilities.setPeppText(activity, pepps, peppText, peppUsername);

			progress.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			workoutBg.setVisibility(View.VISIBLE);
			// The options menu is enabled only once a notation with an id has been fully rendered.
			setHasOptionsMenu(true);
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			if (displayedNotation == null) {
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	/**
	 * Receives the perform response once its id has been filled in.
	 */
	private interface PerformListener {
		void handlePerform(Model vo);
	}

	/**
	 * Returns true when offline: a toast is shown and nothing is sent. It returns false once the
	 * request is queued. On success the id is filled from workout_id, or else from
	 * performed_workout_id, when it is empty, so the listener can read S.id.
	 */
	private boolean handlePerform(Model notationItem, final PerformListener pl) {
		if (Utilities.toastOffline(getActivity(), R.string.To_perform_planned_workouts_you_need_an_internet_connection)) {
			return true;
		}

		PerformPlannedWorkoutRequest request = new PerformPlannedWorkoutRequest(notationItem);

		getShapeLinkManager().execute(request, new ToastingModelListener(getActivity()) {

			@Override
			public void onSuccess(final Model data) {
				data.putIfEmpty(S.id, data.getString("workout_id"));
				data.putIfEmpty(S.id, data.getString("performed_workout_id"));

				pl.handlePerform(data);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				super.onRequestFailure(spiceException);
			}
		}.progress(R.string.general_saving_progress));

		return false;
	}

	/**
	 * Share setup depends on notationType from the fragment arguments, not on the loaded result.
	 * Tapping share sends a plain-text intent with the workout title and a diary URL built from
	 * the device language code and notation_id. It then sends a PostGwenShareEvent whose outcome
	 * is ignored.
	 */
	private void updateShareIcons(Model workoutItem, final String notation_id) {
		if (notationType.equals("workout")) {
			notationItemHolder.share_facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, workoutItem.getString("title"));
					sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://www.fitdiary.example/" + Locale.getDefault().getLanguage() + "/diary/workout/id/" + notation_id);
					startActivity(Intent.createChooser(sharingIntent, "Share URL"));
					PostGwenShareEvent gwenShareEventRequest = new PostGwenShareEvent();
					getShapeLinkManager().refresh(gwenShareEventRequest, new ModelListener() {
						@Override
						public void onRequestFailure(SpiceException spiceException) {
						}

						@Override
						public void onRequestSuccess(Model model) {
						}
					});
				}
			});
			notationItemHolder.share.setVisibility(View.VISIBLE);
		}
		else {
			notationItemHolder.share.setVisibility(View.GONE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1) {
			if(resultCode == Activity.RESULT_OK) {
				getShapeLinkManager().refresh(getUserRequest);
			}
			else {
				FragmentActivity activity = getActivity();
				if(activity != null) {
					Toast.makeText(activity, getString(R.string.connection_edit_auth_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if (requestCode == 123) {
			if (resultCode == Activity.RESULT_OK) {
				if(currentRequest == null) {
					// On RESULT_OK the intro activity's data is read without a null check.
					String id = data.getStringExtra(S.id);
					currentRequest = new GetWorkoutRequest(id);
				}
			}
			needRefresh = true;
			refresh();
		}
	}

	/**
	 * A button whose post_id flag is already true is dimmed to alpha 0.1, and tapping it only
	 * shows same_share_string. Otherwise a tap runs doShare with the given request.
	 */
	private void setupShare(Model workoutItem, final ImageView button, final String post_id, final int same_share_string,
							final SpiceRequest<Model> request) {

		final boolean posted_to_service = workoutItem.getBoolean(post_id, false);
		if(posted_to_service) {
			button.setAlpha(0.1f);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(posted_to_service) {
					Toast.makeText(getActivity(), same_share_string, Toast.LENGTH_SHORT).show();
				}
				else {
					doShare(request, post_id, button);
				}
			}
		});
	}

	/**
	 * Does nothing but toast when offline. Otherwise it shows a blocking progress dialog. On
	 * success it marks the result with post_id, dims the button and refreshes. On failure it
	 * dismisses the dialog and toasts the error.
	 */
	private void doShare(SpiceRequest<Model> request, final String post_id, final ImageView button) {
		if(Utilities.toastOffline(getActivity(), R.string.To_share_a_workout_you_need_an_internet_connection)) {
			return;
		}
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.Sharing), getString(R.string.Please_wait));
		getShapeLinkManager().execute(request, new ModelListener() {
			@Override
			public void onRequestSuccess(Model result) {
				result.put(post_id, true);
				button.setAlpha(0.1f);
				progressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.Shared, Toast.LENGTH_SHORT).show();
				refresh();
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				progressDialog.dismiss();
				// The cause's message is preferred over the wrapper's message when there is a
				// cause.
				String message = spiceException.getMessage();
				if(spiceException.getCause() != null) {
					message = spiceException.getCause().getMessage();
				}
				String errorCode = message.split(":")[0];
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Once the map layout is visible, later renders return here, so the route is fetched and drawn
	 * at most once per view.
	 */
	private void updateMap(String workoutId) {
		if(notationItemHolder.mapLayout.getVisibility() == View.VISIBLE) {
			return;
		}
		ModelListener gpsListener = new ModelListener() {
			// The failure toast is shown only if this listener has not already had a success.
			boolean failed = true;
			@Override
			public void onRequestSuccess(final Model result) {
				failed = false;
				// The route comes as a flat double array of latitude and longitude pairs.
				double[] data = (double[]) result.get("data_gps");
				Resources res = null;

				// getResources needs an attached activity. If the fragment is detached, or the
				// route is empty, nothing is drawn.
				if(getActivity() != null) {
					res = getResources();
				}
				if (res != null && data.length > 0) {
					int color = res.getColor(R.color.colorAccent);
					trace = new PolylineOptions().color(color);
					trace.width(8);
					trace.geodesic(true);

					// The bounds start inverted so that the first kept point sets all four. Points
					// (59.3, 18.0) and (59.4, 18.1) give top 59.4, bottom 59.3, left 18.0 and
					// right 18.1.
					topBound = -90;
					bottomBound = 90;
					leftBound = 180;
					rightBound = -180;

					// data holds latitude/longitude pairs
					for (int i = 0; i < data.length; i += 2) {
						double lat = data[i];
						double lon = data[i + 1];
						// Pairs where either value exceeds 1000 are skipped and affect neither the
						// bounds nor the line.
						if (lat > 1000 || lon > 1000) {
							continue;
						}
						topBound = Math.max(topBound, lat);
						bottomBound = Math.min(bottomBound, lat);
						leftBound = Math.min(leftBound, lon);
						rightBound = Math.max(rightBound, lon);
						trace.add(new LatLng(lat, lon));
					}

					// The map is shown only when the kept points span some latitude. A single
					// point, or a route at one latitude, leaves it hidden.
					if(topBound > bottomBound) {
						notationItemHolder.mapLayout.setVisibility(View.VISIBLE);
						FragmentManager fragmentManager = getFragmentManager();
						mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
						mapFragment.getMapAsync(NotationDetailsFragment.this);
					}
				}
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				if(failed) {
					Toast.makeText(getActivity(), spiceException.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		GetWorkoutRouteRequest workoutRouteRequest = new GetWorkoutRouteRequest(workoutId);
		getShapeLinkManager().loadOnce(workoutRouteRequest, gpsListener);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		final double finalBottomBound = bottomBound;
		final double finalLeftBound = leftBound;
		final double finalTopBound = topBound;
		final double finalRightBound = rightBound;
		notationItemHolder.mapLayout.post(new Runnable() {
			@Override
			public void run() {
				LatLngBounds latLngBounds = new LatLngBounds(new LatLng(finalBottomBound, finalLeftBound),
						new LatLng(finalTopBound, finalRightBound));
				try {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
				}
				catch(Exception e) {
					Log.exception(e);
				}
				// The polyline is added even if the camera move failed.
				map.addPolyline(trace);
				try {
					mapFragment.getView().setVisibility(View.VISIBLE);
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					UiSettings settings = map.getUiSettings();
					// The embedded map is a static preview with all gestures and controls off.
					// Tapping it opens MapActivity for the workout id.
					settings.setAllGesturesEnabled(false);
					settings.setMyLocationButtonEnabled(false);
					settings.setCompassEnabled(false);
					settings.setZoomControlsEnabled(false);
					map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng latLng) {
							Intent intent = new Intent(getActivity(), MapActivity.class);
							intent.putExtra("workoutId", displayedNotation.getString(S.Notation.Workout.id));
							startActivity(intent);
						}
					});
				}
				catch(NullPointerException e) {
					Log.exception(e);
				}
			}
		});
	}

	/**
	 * Appends one comment row, in call order, so rows from the sort appear newest first and a
	 * freshly posted comment goes to the end. The name is "first last", the first name alone, the
	 * last name alone, or the username when both are missing. First "Ana" with no last name gives
	 * "Ana ". The avatar is loaded only when an image path exists; otherwise the loader view stays
	 * visible.
	 */
	private void addComment(Model commentItem) {
		View vg = this.inflater.inflate(R.layout.notation_details_comment_item, comments, false);
		comments.addView(vg);

		TextView timeAgo = (TextView) vg.findViewById(R.id.timeAgo);
		TextView commentUsername = (TextView) vg.findViewById(R.id.username);
		TextView texComment = (TextView) vg.findViewById(R.id.textComment);
		ImageView imageView = (ImageView) vg.findViewById(R.id.userImage);
		View imageViewLoader = vg.findViewById(R.id.userImageLoader);

		Model userObject = commentItem.getModel(this.comment.user);
		String firstName = userObject.getString("first_name");
		String lastName = userObject.getString("last_name");
		String prefix = "";
		if(firstName != null && firstName.length() > 0) {
			prefix = firstName + " ";
		}
		String name = prefix;
		if(lastName != null) {
			name += lastName;
		}
		if(name.length() == 0) {
			name = userObject.getString("username");
		}
		commentUsername.setText(name);

		Utilities.timeAgo(getActivity(), timeAgo, commentItem.getString(this.comment.created_at));


		texComment.setText(commentItem.getString(this.comment.comment));

		String imagePath = userObject.getString(this.user.image);
		if (imagePath != null) {
			imageView.setVisibility(View.VISIBLE);
			imageViewLoader.setVisibility(View.GONE);
			Utilities.instance().niceLoad(getActivity(), imagePath).into(imageView);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		if (planned) {
			inflater.inflate(R.menu.refresh_delete, menu);
		}
		else if (isMine){
			inflater.inflate(R.menu.edit_refresh_delete, menu);
		}
		else {
			inflater.inflate(R.menu.refresh, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		if(item.getItemId() == R.id.action_edit || item.getItemId() == R.id.action_step){
			if(!isMine){
				Toast.makeText(this.getActivity(), getString(R.string.You_can_only_edit_your_own_workouts), Toast.LENGTH_SHORT).show();
				return true;
			}
			needRefresh = true;
			((Callback)getActivity()).editNotation(displayedNotation, item.getItemId() == R.id.action_step);
		}
		else if(item.getItemId() == R.id.action_refresh) {
			needRefresh = true;
			refresh();
		}
		else if(item.getItemId() == R.id.action_delete) {
			new AlertDialog.Builder(this.getActivity(),R.style.AlertDialog)
				.setTitle(R.string.Confirm_remove)
				.setMessage(R.string.Do_you_really_want_to_remove_notation)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						deleteNotation();
					}
				})
				.setNegativeButton(R.string.No, null)
				.show();
		}
		else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a blocking dialog while deleting. On success the host's done() is called. On failure
	 * the listener's default handling runs and the dialog is dismissed.
	 */
	private void deleteNotation(){
		needRefresh = true;
		final ProgressDialog progDialog = ProgressDialog.show(this.getActivity(), "Deleting", "Please wait...", true);

		getShapeLinkManager().execute(new DeleteNotationRequest(displayedNotation), new ToastingModelListener(getActivity()){
			@Override
			public void onSuccess(final Model result){
				progDialog.dismiss();
				((Callback)getActivity()).done();
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				super.onRequestFailure(spiceException);
				progDialog.dismiss();
			}
		});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		View vg = this.inflater.inflate(R.layout.notation_details_fragment_inner, container, false);

		Toolbar toolbar = (Toolbar) vg.findViewById(R.id.toolbar);
		getActivity().setActionBar(toolbar);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// setOverflowIcon is available only from API 23, hence the version check.
			toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.title_bar_menu, getActivity().getTheme()));
		}
		toolbar.setNavigationIcon(R.drawable.arrow_exit);

		collapsingToolbar = (CollapsingToolbarLayout) vg.findViewById(R.id.collapsing_toolbar);
		Typeface lato_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
		collapsingToolbar.setCollapsedTitleTypeface(lato_regular);
		collapsingToolbar.setCollapsedTitleGravity(Gravity.LEFT);
		collapsingToolbar.setCollapsedTitleTextAppearance(R.style.title_bar_text);
		collapsingToolbar.setExpandedTitleTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf"));

		String title = getArguments().getString(ARG_TITLE);
		toolbar.setTitle(title == null ? "" : title);

		workoutBg = (ImageView) vg.findViewById(R.id.workoutBg);
		String icon_id = getArguments().getString(ARG_ICON_ID);
		String icon_url = getArguments().getString(ARG_ICON_URL);
		if (icon_url != null) {
			Picasso.with(getActivity().getApplicationContext())
					.load(icon_url)
					.resize(0, (int)Utilities.getValueInDp(getContext().getResources(), 300))
					.into(workoutBg);
		}
		else if (icon_id != null) {
			int resourceId = Utilities.getWorkoutBgImageId(getActivity(), icon_id, getArguments().getString(S.Notation.notation_type));
			workoutBg.setImageResource(resourceId);
		}
		else {
			workoutBg.setVisibility(View.INVISIBLE);
		}

		detailArea = (ViewGroup) vg.findViewById(R.id.detailArea);
		commentArea = (ViewGroup) vg.findViewById(R.id.commentArea);
		writeCommentArea = (ViewGroup) vg.findViewById(R.id.writeCommentArea);
		no_comments_text = vg.findViewById(R.id.no_comments_text);
		content = (ViewGroup) vg.findViewById(R.id.content);
		progress = vg.findViewById(R.id.progress);
		workoutIcon = (ImageView) vg.findViewById(R.id.workoutIcon);
		peppUsername = (TextView) vg.findViewById(R.id.peppUserName);
		peppText = (TextView) vg.findViewById(R.id.peppText);
		progress.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
		workoutIcon.setVisibility(View.GONE);
		commentArea.setVisibility(View.GONE);
		comments = (ViewGroup) vg.findViewById(R.id.comments);
		inputComment = (EditText) vg.findViewById(R.id.inputComment);
		peppButton = (ImageView) vg.findViewById(R.id.peppButton);
		peppButton.setVisibility(View.GONE);

		likeArea = vg.findViewById(R.id.likeArea);


		LinearLayout sendButton = (LinearLayout) vg.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment();
			}
		});

		notationListAdapter = new NotationListAdapter(getActivity(), ItemView.Details, false);

		// A non-null saved state means the fragment is being re-created.
		if (savedInstanceState != null) {
			Model backgroundNotation = BackgroundData.getPersisted("background_data_workout");
			if (backgroundNotation != null) {
				needRefresh = true;
				((Callback) getActivity()).editNotation(backgroundNotation, false);
			}
		}

		return vg;
	}


	/**
	 * Blank input after trimming only toasts. The comment is saved against the image id for image
	 * notations and against the workout id otherwise; both are taken from the notation's
	 * S.Workout.id value. On success the input is cleared and the comment is appended locally with
	 * the user shown as "You" before refresh. For image notations, which have no currentRequest,
	 * that local row is what stays on screen.
	 */
	private void postComment() {
		Model workoutItem = new Model();
		String trimmedText = this.inputComment.getText().toString().trim();
		if ("".equals(trimmedText)) {
			Toast.makeText(this.getActivity(), getString(R.string.Please_enter_a_comment_first), Toast.LENGTH_SHORT).show();
		} else {
			needRefresh = true;
			ModelRequest request = null;
			workoutItem.put(this.comment.comment, trimmedText);
			if (displayedNotation.getString(S.Notation.notation_type).equals(S.Notation.Types.image)) {
				workoutItem.put(S.Workout.Comment.image_id, displayedNotation.get(S.Workout.id));
				request = new SaveImageNotationCommentRequest(workoutItem);
			}
			else {
				workoutItem.put(S.Workout.Comment.workout_id, displayedNotation.get(S.Workout.id));
				request = new SaveWorkoutCommentRequest(workoutItem);
			}
			final Model saveObject = workoutItem;
			getShapeLinkManager().execute(request, new ToastingModelListener(getActivity()) {
				@Override
				public void onSuccess(final Model result) {
					NotationDetailsFragment.this.inputComment.getText().clear();

					Model userObject = new Model();
					userObject.put(NotationDetailsFragment.this.user.username, "You");
					saveObject.put("user", userObject);

					addComment(saveObject);
					refresh();
				}
			}.progress(R.string.Posting_comment));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupUi runs here, once the activity exists, because it reads the arguments and uses the
		// manager.
		setupUi();
	}

	/**
	 * Nothing loads until the current user has loaded; a failure of that load closes the screen.
	 * Then the argument type picks the path. An image uses background data when its id is empty
	 * and otherwise a one-off fetch that is not stored. A measure fetch is stored. A workout
	 * without an id uses background data and closes if there is none. A task uses background data.
	 * Every other case fetches a workout by id and stores the request.
	 */
	private void setupUi() {
		getUserRequest = new RequestAndListen(new GetUserRequest(null, null), new ModelListener() {

			@Override
			public void onRequestSuccess(Model result) {

				notationType = getArguments().getString(S.Notation.notation_type);
				notationId = getArguments().getString(S.id);

				if (S.is(notationType, S.Notation.Types.image)) {
					if(notationId == null || notationId.equals("")) {
						Model backgroundNotation = BackgroundData.get("background_data_workout");
						updateViewListener.onRequestSuccess(backgroundNotation);
					}
					else {
						GetNotationRequest request = new GetNotationRequest(S.Notation.Types.image, notationId);
						getShapeLinkManager().execute(request, new ToastingModelListener(getActivity()) {
							@Override
							protected void onSuccess(Model model) {
								updateViewListener.onRequestSuccess(model);
							}
						});
					}
				}
				else if (S.is(notationType, S.Notation.Types.measure)) {
					// ALWAYS_EXPIRED makes RoboSpice treat any cached copy as stale, so each load
					// goes to the network.
					currentRequest = new GetNotationRequest(notationType, notationId).setExpire(DurationInMillis.ALWAYS_EXPIRED);
					getShapeLinkManager().load(currentRequest, updateViewListener);
				}
				else if(S.is(notationType, S.Notation.Types.workout) && notationId == null) {
					Model backgroundNotation = BackgroundData.get("background_data_workout");
					if(backgroundNotation == null) {
						Log.out("notationItem was null.");
						finish();
						return;
					}
					updateViewListener.onRequestSuccess(backgroundNotation);
				}
				else if(S.is(notationType, S.Notation.Types.task)) {
					Model backgroundNotation = BackgroundData.get("background_data_workout");
					updateViewListener.onRequestSuccess(backgroundNotation);
				}
				else {
					String workoutId = notationId;
					currentRequest = new GetWorkoutRequest(workoutId).setExpire(DurationInMillis.ALWAYS_EXPIRED);
					getShapeLinkManager().load(currentRequest, updateViewListener);
				}
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				finish();
			}
		});
		getShapeLinkManager().loadOnce(getUserRequest);
	}

	@Override
	public void onResume(){
		super.onResume();
		// On the first resume currentRequest is usually still null, because setupUi waits for the
		// user request. Later resumes refetch the stored request.
		reload();
	}

	@Override
	public void reload() {
		if(currentRequest != null) {
			getShapeLinkManager().load(currentRequest, updateViewListener);
		}
	}

	private void finish() {
		getActivity().finish();
	}

	public void onBackPressed() {
	}

	public void refresh() {
		// When offline, only the toast is shown and nothing is reloaded.
		if(Utilities.toastOffline(getActivity(), R.string.No_network_available)) return;
		if (currentRequest != null && updateViewListener != null) {
			getShapeLinkManager().refresh(currentRequest, updateViewListener);
		}
	}

	/**
	 * Reports whether any action here may have changed data.
	 */
	public boolean getNeedRefresh() {
		return this.needRefresh;
	}
}
