package com.ixraria.shapelink.ui.friends;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.facebook.FacebookSdk;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.GetCoachesRequest;
import com.ixraria.shapelink.logic.request.diary.DeleteNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequestV3;
import com.ixraria.shapelink.logic.request.messaging.GetConversation;
import com.ixraria.shapelink.logic.request.notifications.GetNumberOfUnreadNotificationsRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.ConfigUtils;
import com.ixraria.shapelink.ui.PlaceHolderActivity;
import com.ixraria.shapelink.ui.TwiikMainActivity;
import com.ixraria.shapelink.ui.diary.NotationDetailsActivity;
import com.ixraria.shapelink.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.ImageNotationEditActivity;
import com.ixraria.shapelink.ui.diary.edit.MeasureEditActivity;
import com.ixraria.shapelink.ui.diary.edit.ValueNotationEditDialog;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.mood.SelectMoodPopup;
import com.ixraria.shapelink.ui.messaging.ConversationActivity;
import com.ixraria.shapelink.ui.shared.ReloadableFragment;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.survey.SurveyActivity;
import com.ixraria.shapelink.ui.survey.SurveyResultActivity;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.Utilities;
import com.ixraria.shapelink.ui.workout.PerformWorkoutIntroActivity;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import me.twiik.twiikapp.R;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FlowFragment extends ShapeLinkFragment implements ReloadableFragment {

    private static final String KEY_UNREAD_MESSAGES = "nbr_of_unread_messages";

    private CoachesListAdapter mCoachesListAdapter;
    private boolean mDontReload;
    private static final int ITEM_ID_EDIT = 0;
    private static final int ITEM_ID_DELETE = 1;

    private boolean mLatestActivitiesDone;
    private boolean mPlannedActivitiesDone;
    private boolean mHavePlannedActivities = true;
    private boolean mHaveLatestActivities = true;

    private boolean mAddMenuFlipped;

    private View.OnClickListener mAddWorkout;
    private View.OnClickListener mAddImage;
    private View.OnClickListener mAddShape;
    private View.OnClickListener mAddWeight;
    private View.OnClickListener mAddSteps;
    private View.OnClickListener mAddMeasurements;
    private View.OnClickListener mAddInjury;
    private View.OnClickListener mAddPulse;

    public FlowFragment() {
        mDontReload = false;
        mAddMenuFlipped = false;
    }

    public static FlowFragment newInstance() {
        return new FlowFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flow_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupMenuListeners();

        ImageView header = (ImageView) view.findViewById(R.id.flow_fragment_imageview_header);
        TextView greetingTextView = (TextView) view.findViewById(R.id.flow_fragment_textview_greeting);

        Calendar calendar = Calendar.getInstance();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String firstname = sharedPreferences.getString("firstname", null);
        if (firstname == null) {
            firstname = ShapeLinkService.getGlobal("username");
        }
        if (firstname == null) firstname = "";
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int imageId;
        if (hour < 5) {
            greetingTextView.setText(getString(R.string.flow_greeting_general, firstname));
            imageId = R.drawable.flow_header_night;
        } else if (hour < 11) {
            imageId = R.drawable.flow_header_morning;
            greetingTextView.setText(getString(R.string.flow_greeting_morning, firstname));
        } else if (hour < 18) {
            greetingTextView.setText(getString(R.string.flow_greeting_general, firstname));
            imageId = R.drawable.flow_header_day;
        } else if (hour < 23) {
            imageId = R.drawable.flow_header_evening;
            greetingTextView.setText(getString(R.string.flow_greeting_evening, firstname));
        } else {
            greetingTextView.setText(getString(R.string.flow_greeting_general, firstname));
            imageId = R.drawable.flow_header_night;
        }

        if (!ConfigUtils.isLvlUp() && !ConfigUtils.isL9()) {
            if (!ConfigUtils.isTwiik()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), imageId, opt);

                // Setup the dimensions.
                Point size = new Point();
                getActivity().getWindow().getWindowManager().getDefaultDisplay().getSize(size);
                float scale = size.x / (float) opt.outWidth;
                float finalHeight = opt.outHeight * scale * 0.60f;

                // Bottom padding of the header image.
                header.setPadding(0, 0, 0, (int) (opt.outHeight * scale * 0.15f));

                header.setMinimumHeight((int) finalHeight);
                imageId = R.drawable.header_background;
            }
        } else {
            imageId = R.drawable.flow_header_day;
        }
        header.setImageResource(imageId);

        // Add Button.
        View addButton = view.findViewById(R.id.flow_fragment_button_add_activity);
        addButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TwiikMainActivity activity = (TwiikMainActivity) getActivity();
                activity.onAddNewAction(new DateTime());
                return true;
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });

        // Show activities.
        View button = view.findViewById(R.id.flow_fragment_button_show_more_activities);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivitiesEndlessActivity.class);
                startActivity(intent);
            }
        });

        // Show planned activities.
        button = view.findViewById(R.id.flow_fragment_button_show_more_planned_activities);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivitiesEndlessActivity.class);
                intent.putExtra("extra planned activities", true);
                startActivity(intent);
            }
        });

        View notifications = view.findViewById(R.id.flow_fragment_notifications);
        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaceHolderActivity.start(getActivity(), R.string.Notifications);
            }
        });

        // Coaches
        mCoachesListAdapter = new CoachesListAdapter(R.layout.store_coaches_fragment_my_coach_item);
        RecyclerView coachesRecyclerView = (RecyclerView) view.findViewById(R.id.flow_fragment_recyclerview_coaches);
        coachesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        coachesRecyclerView.setAdapter(mCoachesListAdapter);
    }

    private void setupMenuListeners() {
        mAddWorkout = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent add = new Intent(FacebookSdk.getApplicationContext(), AddWorkoutActivity.class);
                DateTime dateTime = new DateTime();
                add.putExtra("date", dateTime.toString("yyyy-MM-dd"));
                getActivity().startActivity(add);
                hideAddMenu(false);
            }
        };

        mAddImage = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utilities.toastOffline(getActivity(), R.string.To_add_photos_you_need_an_internet_connection)) {
                    return;
                }
                Intent add = new Intent(FacebookSdk.getApplicationContext(), ImageNotationEditActivity.class);
                DateTime dateTime = new DateTime();
                add.putExtra("date", dateTime.toString("yyyy-MM-dd"));
                startActivity(add);
                hideAddMenu(false);
            }
        };

        mAddInjury = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTime dateTime = new DateTime();
                ValueNotationEditDialog dialog = new ValueNotationEditDialog();
                Model params = Model.of("date", dateTime.toString("yyyy-MM-dd"));
                params.put("notation_type", "injury");
                dialog.setup(getShapeLinkManager(), params, new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean didSave) {
                        if (didSave) {
                            Toast.makeText(FacebookSdk.getApplicationContext(),
                                    R.string.injury_saved, Toast.LENGTH_SHORT).show();
                        }
                        hideAddMenu(false);
                    }
                });
                dialog.show(getFragmentManager(), "injury");
            }
        };

        mAddShape = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectMoodPopup.show((ShapeLinkActivity) getActivity(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        hideAddMenu(true);
                    }
                });
            }
        };

        mAddWeight = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTime dateTime = new DateTime();
                ValueNotationEditDialog dialog = new ValueNotationEditDialog();
                Model params = Model.of("date", dateTime.toString("yyyy-MM-dd"));
                params.put("notation_type", "weight");
                dialog.setup(getShapeLinkManager(), params, new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean didSave) {
                        if (didSave) {
                            Toast.makeText(FacebookSdk.getApplicationContext(),
                                    R.string.weight_saved, Toast.LENGTH_SHORT).show();
                        }
                        hideAddMenu(false);
                    }
                });
                dialog.show(getFragmentManager(), "weight");
            }
        };

        mAddSteps = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTime dateTime = new DateTime();
                ValueNotationEditDialog dialog = new ValueNotationEditDialog();
                Model params = Model.of("date", dateTime.toString("yyyy-MM-dd"));
                params.put("notation_type", "steps");
                dialog.setup(getShapeLinkManager(), params, new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean didSave) {
                        if (didSave) {
                            Toast.makeText(FacebookSdk.getApplicationContext(),
                                    R.string.steps_saved, Toast.LENGTH_SHORT).show();
                        }
                        hideAddMenu(false);
                    }
                });
                dialog.show(getFragmentManager(), "steps");
            }
        };

        mAddMeasurements = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent add = new Intent(FacebookSdk.getApplicationContext(), MeasureEditActivity.class);
                DateTime dateTime = new DateTime();
                add.putExtra("date", dateTime.toString("yyyy-MM-dd"));
                startActivity(add);
                hideAddMenu(false);
            }
        };

        mAddPulse = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTime dateTime = new DateTime();
                ValueNotationEditDialog dialog = new ValueNotationEditDialog();
                Model params = Model.of("date", dateTime.toString("yyyy-MM-dd"));
                params.put("notation_type", "pulse");
                dialog.setup(getShapeLinkManager(), params, new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean didSave) {
                        hideAddMenu(false);
                    }
                });
                dialog.show(getFragmentManager(), "steps");
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mDontReload) {
            reload();
        }
        mDontReload = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideAddMenu(false);
    }

    @Override
    public void reload() {
        View view = getView();
        loadLatestActivities(view);
        loadPlannedActivities();
        checkNotifications();
        loadCoaches(view);
    }

    private void showTransitionIfDone() {
        if (mLatestActivitiesDone && mPlannedActivitiesDone) {
            startPostponedEnterTransition();

            try {
                getView().findViewById(R.id.flow_fragment_empty_text).setVisibility(
                        mHaveLatestActivities || mHavePlannedActivities ? View.GONE : View.VISIBLE);
            } catch (NullPointerException e) {
                Log.exception(e);
            }
        }
    }

    private void showAddMenu() {
        View v = getView();
        mAddMenuFlipped = false;

        // Animate layout change.
        TransitionManager.beginDelayedTransition((ViewGroup) v,
                new AutoTransition().excludeChildren(v.findViewById(R.id.flow_fragment_popup_menu), true));

        // Setup open overlay.
        final ImageView button = (ImageView) v.findViewById(R.id.flow_fragment_button_add_activity);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipAddMenu();
            }
        });
        Animator rott = ObjectAnimator.ofFloat(button, "rotationY", 0f, 90f);
        rott.setDuration(200);
        final Animator returnRott = ObjectAnimator.ofFloat(button, "rotationY", 270f, 360f);
        returnRott.setDuration(200);
        rott.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                button.setImageResource(R.drawable.floating_more);
                returnRott.start();
            }
        });
        rott.start();

        View blurOverlay = v.findViewById(R.id.flow_fragment_blur_overlay);
        // Show blur overlay
        blurOverlay.setVisibility(View.VISIBLE);
        blurOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAddMenu(true);
            }
        });

        // Capture scroll events to hide menu.
        final NestedScrollView scrollView = (NestedScrollView) v;
        final int initialScroll = scrollView.getScrollY();
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY - initialScroll > 20) {
                    hideAddMenu(true);
                }
            }
        });

        // Show buttons.
        showButton(v.findViewById(R.id.add_item_popup_menu_button_1),
                R.drawable.popup_exercise, R.string.Workout, 100, mAddWorkout);
        showButton(v.findViewById(R.id.add_item_popup_menu_button_2),
                R.drawable.popup_shape, R.string.Shape, 200, mAddShape);
        showButton(v.findViewById(R.id.add_item_popup_menu_button_3),
                R.drawable.popup_steps, R.string.Steps, 300, mAddSteps);
        showButton(v.findViewById(R.id.add_item_popup_menu_button_4),
                R.drawable.popup_weight, R.string.Weight, 400, mAddWeight);
    }

    private void showButton(View button, int imageId, int title, long delay, View.OnClickListener action) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(action);
        ((ImageView) button.findViewById(R.id.add_item_popup_menu_button_image)).setImageResource(imageId);
        ((TextView) button.findViewById(R.id.add_item_popup_menu_button_title)).setText(title);
        Animation animation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.pop_in_overshoot);
        animation.setStartOffset(delay);
        button.startAnimation(animation);
    }

    private void flipAddMenu() {
        View v = getView();

        // Set first buttons getting flipped.
        if (mAddMenuFlipped) {
            flipButton(v.findViewById(R.id.add_item_popup_menu_button_1),
                    R.drawable.popup_exercise, R.string.Workout, mAddWorkout, 0);
            flipButton(v.findViewById(R.id.add_item_popup_menu_button_2),
                    R.drawable.popup_shape, R.string.Shape, mAddShape, 100);
            flipButton(v.findViewById(R.id.add_item_popup_menu_button_3),
                    R.drawable.popup_steps, R.string.Steps, mAddSteps, 200);
            flipButton(v.findViewById(R.id.add_item_popup_menu_button_4),
                    R.drawable.popup_weight, R.string.Weight, mAddWeight, 300);
        } else {
            flipButton(v.findViewById(R.id.add_item_popup_menu_button_1),
                    R.drawable.popup_pulse, R.string.Pulse, mAddPulse, 0);
            flipButton(v.findViewById(R.id.add_item_popup_menu_button_2),
                    R.drawable.popup_injury, R.string.Injury, mAddInjury, 100);
            flipButton(v.findViewById(R.id.add_item_popup_menu_button_3),
                    R.drawable.popup_image, R.string.Photo, mAddImage, 200);
            flipButton(v.findViewById(R.id.add_item_popup_menu_button_4),
                    R.drawable.popup_measurements, R.string.Measure, mAddMeasurements, 300);
        }

        mAddMenuFlipped = !mAddMenuFlipped;
    }

    private void flipButton(final View button, final int newImageResource, final int newTextResource,
                            final View.OnClickListener newAction, final int delay) {
        Animator rot1 = ObjectAnimator.ofFloat(button, "rotationY", 0f, 90f);
        rot1.setDuration(200);
        rot1.setStartDelay(delay);
        final Animator rot2 = ObjectAnimator.ofFloat(button, "rotationY", 270f, 360f);
        rot2.setDuration(200);
        rot1.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ImageView) button.findViewById(R.id.add_item_popup_menu_button_image)).setImageResource(newImageResource);
                ((TextView) button.findViewById(R.id.add_item_popup_menu_button_title)).setText(newTextResource);
                button.setOnClickListener(newAction);
                rot2.start();
            }
        });
        rot1.start();
    }

    private void hideAddMenu(boolean anim) {
        View v = getView();

        // Remove scroll listener.
        NestedScrollView scrollView = (NestedScrollView) v;
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);

        // Animate only when requested.
        if (anim) TransitionManager.beginDelayedTransition((ViewGroup) v);

        hideButton(v.findViewById(R.id.add_item_popup_menu_button_1));
        hideButton(v.findViewById(R.id.add_item_popup_menu_button_2));
        hideButton(v.findViewById(R.id.add_item_popup_menu_button_3));
        hideButton(v.findViewById(R.id.add_item_popup_menu_button_4));

        View blurOverlay = v.findViewById(R.id.flow_fragment_blur_overlay);
        blurOverlay.setVisibility(View.GONE);

        final ImageView button = (ImageView) v.findViewById(R.id.flow_fragment_button_add_activity);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });
        if (anim) {
            Animator rot1 = ObjectAnimator.ofFloat(button, "rotationY", 0f, 90f);
            rot1.setDuration(200);
            final Animator rot2 = ObjectAnimator.ofFloat(button, "rotationY", 270f, 360f);
            rot2.setDuration(200);
            rot1.addListener(new EndAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    button.setImageResource(R.drawable.add_activity_button_large);
                    rot2.start();
                }
            });
            rot1.start();
        } else {
            button.setImageResource(R.drawable.add_activity_button_large);
        }

    }

    private void hideButton(View button) {
        button.setOnClickListener(null);
        button.setVisibility(View.INVISIBLE);
    }

    private void loadLatestActivities(View root) {
        final ViewGroup container = (ViewGroup) root.findViewById(R.id.flow_fragment_latest_activities_container);
        GetNotationRequestV3 request = new GetNotationRequestV3(0, 3, null, null, false,
                "workout,weight,task,steps,image,test");
        request.setExpire(DurationInMillis.ALWAYS_EXPIRED);
        getShapeLinkManager().load(request, new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {
                if (getActivity() == null) {
                    mLatestActivitiesDone = true;
                    mHaveLatestActivities = false;
                    showTransitionIfDone();
                    return;
                }

                container.removeAllViews();
                List<Model> list = model.getModelList("diarynotations");

                // Show or hide empty state?
                if (list.size() == 0) {
                    getView().findViewById(R.id.flow_fragment_latet_activities).setVisibility(View.GONE);
                    getView().findViewById(R.id.flow_fragment_button_show_more_activities).setVisibility(View.GONE);
                    mHaveLatestActivities = false;
                } else {
                    getView().findViewById(R.id.flow_fragment_latet_activities).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.flow_fragment_button_show_more_activities).setVisibility(View.VISIBLE);
                    mHaveLatestActivities = true;
                }

                for (final Model activity : list) {
                    // Fetch some basics.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.flow_activity, container, false);
                    final TextView title = (TextView) view.findViewById(R.id.flow_activity_title);
                    TextView date = (TextView) view.findViewById(R.id.flow_activity_date);
                    final ImageView image = (ImageView) view.findViewById(R.id.flow_activity_image);
                    TextView likes = (TextView) view.findViewById(R.id.flow_activity_textview_nbroflikes);
                    TextView comments = (TextView) view.findViewById(R.id.flow_activity_textview_nbrofcomments);
                    View likesComments = view.findViewById(R.id.flow_activity_comments_and_pepps);
                    TextView duration = (TextView) view.findViewById(R.id.flow_activity_duration);
                    final Model data = activity.getModel("data");
                    String type = activity.getString("type");

                    if (!data.containsKey("notation_type")) {
                        // Copy the notation type into the data model.
                        data.put("notation_type", type);
                    }
                    final String iconId = data.getString("icon_id");
                    boolean hasDetails = true;

                    String imageUrl = null;

                    // Setup depending on what type of activity this is.
                    switch (type) {
                        case "steps":
                            title.setText(R.string.Steps);
                            duration.setText(data.getString("value") + " " + getString(R.string.steps));
                            image.setImageResource(Utilities.getWorkoutBgImageId(
                                    getActivity(), iconId, activity.getString("type")));
                            hasDetails = false;
                            break;
                        case "weight":
                            title.setText(R.string.Weight);
                            duration.setText(data.getString("value") + " " +
                                    data.getString("unit"));
                            image.setImageResource(Utilities.getWorkoutBgImageId(
                                    getActivity(), iconId, activity.getString("type")));
                            hasDetails = false;
                            break;
                        case "image":
                            final List<Model> images = data.getModelList("images");
                            duration.setText(getResources().getQuantityString(R.plurals.images, images.size(), images.size()));
                            title.setText(R.string.Posted_image);
                            if (!images.isEmpty()) {
                                Picasso.with(getContext()).load(images.get(0).getString("medium_url")).into(image);
                            }
                            break;
                        case "test":
                            title.setText(data.getString("title"));
                            final int questions = data.getModelList("values").size();
                            duration.setText(getResources().getQuantityString(R.plurals.x_questions, questions, questions));
                            String resourceName = "workout_bg_" + data.getString("icon_id");
                            int resourceId = getResources().getIdentifier(resourceName, "drawable", getActivity().getPackageName());
                            if (resourceId == 0) {
                                resourceId = R.drawable.workout_bg_25;
                            }
                            image.setImageResource(resourceId);
                            break;
                        case "task":
                            // Get the title or activity.
                            String taskTitle = data.getString("title");
                            if (taskTitle == null || "".equals(taskTitle)) {
                                taskTitle = data.getString("activity");
                            }
                            title.setText(taskTitle);

                            int taskSeconds = data.getInt("duration", 0);
                            if (taskSeconds == 0) {
                                duration.setText(getString(R.string.Done));
                            } else {
                                duration.setText(getString(R.string.minutes_short, taskSeconds / 60));
                            }
                            // Set image.
                            Model imageData = data.getModel("image");
                            if (imageData == null) {
                                image.setImageResource(Utilities.getWorkoutBgImageId(
                                        getActivity(), iconId, data.getString("type")));
                            } else {
                                imageUrl = imageData.getString("large_url");
                                if (imageUrl != null) {
                                    Picasso.with(getContext()).load(imageUrl).into(image);
                                }
                            }
                            break;
                        case "workout":
                            // Get the title or activity.
                            String workoutTitle = data.getString("title");
                            if (workoutTitle == null || "".equals(workoutTitle)) {
                                workoutTitle = data.getString("activity");
                            }
                            title.setText(workoutTitle);

                            int workoutSeconds = data.getInt("duration", 0);
                            if (workoutSeconds == 0) {
                                duration.setText(getString(R.string.Done));
                            } else {
                                duration.setText(getString(R.string.minutes_short, workoutSeconds / 60));
                            }
                            image.setImageResource(Utilities.getWorkoutBgImageId(
                                    getActivity(), iconId, data.getString("type")));
                            break;
                    }

                    switch (type) {
                        case "workout":
                            comments.setText(Integer.toString(data.getInt("comment_count", 0)));
                            likes.setText(Integer.toString(data.getInt("pepp_count", 0)));
                            break;
                        default:
                            // Hide likes and comments for non-workouts.
                            likesComments.setVisibility(View.INVISIBLE);
                            break;
                    }

                    // Set date.
                    String dateText = data.getString("date");
                    if (dateText != null) {
                        DateTime dateTime = DateTime.parse(dateText, DateTimeFormat.forPattern("yyyy-MM-dd"));
                        date.setText(dateTime.toString("dd ") +
                                StringUtils.capitalize(dateTime.toString("MMM")));
                    }

                    // Set data and listeners.
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showContextMenu(view.findViewById(R.id.flow_activity_title), data, true, false);
                            return true;
                        }
                    });
                    if (hasDetails) {
                        final String finalImageUrl = imageUrl;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (type.equals("task")) {
                                    // Keep the data for the details screen.
                                    BackgroundData.put("background_data_workout", data);
                                }
                                if (type.equals("test")) {
                                    if (data.getBoolean("is_lifestyletest", false)) {
                                        SurveyResultActivity.start(getActivity(), true);
                                    } else {
                                        SurveyActivity.start(getActivity(), data);
                                    }
                                } else if (!type.equals("image")) {
                                    NotationDetailsActivity.startWithTransition(FlowFragment.this,
                                            activity.getString("type"),
                                            data.getString("id"),
                                            title.getText().toString(),
                                            iconId,
                                            finalImageUrl,
                                            image);
                                } else {
                                    NotationDetailsActivity.start(getActivity(),
                                            activity.getString("type"),
                                            data.getString("id"),
                                            title.getText().toString(),
                                            iconId,
                                            finalImageUrl
                                    );
                                }
                            }
                        });
                    } else {
                        view.findViewById(R.id.flow_activity_open_activity_arrow).setVisibility(View.GONE);
                    }
                    container.addView(view);
                }

                mLatestActivitiesDone = true;
                showTransitionIfDone();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                mLatestActivitiesDone = true;
                mHaveLatestActivities = false;
                showTransitionIfDone();
            }
        });
    }

    private void loadPlannedActivities() {
        DateTime from = DateTime.now().withMillisOfDay(0).minusDays(2);
        GetNotationRequestV3 request = new GetNotationRequestV3(0, 3, from.toString("yyyy-MM-dd"), null, true, null);
        request.setExpire(DurationInMillis.ALWAYS_EXPIRED);
        getShapeLinkManager().load(request, new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {
                if (getActivity() == null) {
                    mPlannedActivitiesDone = true;
                    mHavePlannedActivities = false;
                    showTransitionIfDone();
                    return;
                }

                List<Model> relevantPlanned = new ArrayList<>();
                List<Model> allPlanned = model.getModelList("diarynotations");
                for (int i = 0; i < allPlanned.size(); i++) {
                    Model workout = allPlanned.get(i);
                    String notationType = workout.getString("type");
                    Model data = workout.getModel("data");
                    if (!data.containsKey("type")) {
                        data.put("type", notationType);
                    }
                    data.put("notation_type", notationType);

                    if (S.is("workout", notationType) || S.is("task", notationType)) {
                        // Skip workouts and tasks that are already performed.
                        if (!"performed".equals(data.getString("status"))) {
                            if (S.is("task", notationType)) {
                                data.put("task", true);
                            }
                            relevantPlanned.add(data);
                        }
                    } else if (S.is("image", notationType) || S.is("test", notationType)) {
                        relevantPlanned.add(data);
                    }
                }

                LinearLayout layout = (LinearLayout) getView().findViewById(R.id.flow_fragment_planned_activities_container);
                layout.removeAllViews();

                if (relevantPlanned.size() == 0) {
                    mHavePlannedActivities = false;
                    getView().findViewById(R.id.flow_fragment_upcoming_actvities).setVisibility(View.GONE);
                    getView().findViewById(R.id.flow_fragment_button_show_more_planned_activities).setVisibility(View.GONE);
                } else {
                    mHavePlannedActivities = true;
                    getView().findViewById(R.id.flow_fragment_upcoming_actvities).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.flow_fragment_button_show_more_planned_activities).setVisibility(View.VISIBLE);
                }

                for (int i = 0; i < relevantPlanned.size() && i < 3; i++) {
                    final Model workout = relevantPlanned.get(i);
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.flow_planned_activity, layout, false);
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v1) {
                            showContextMenu(v1.findViewById(R.id.flow_planned_activity_title), workout, false, true);
                            return true;
                        }
                    });

                    // Image
                    ImageView image = (ImageView) v.findViewById(R.id.flow_planned_activity_image);

                    // Title
                    TextView title = (TextView) v.findViewById(R.id.flow_planned_activity_title);

                    // Subtitle
                    TextView subtitle = (TextView) v.findViewById(R.id.flow_planned_activity_coach_name);

                    // Large text
                    TextView largeText = (TextView) v.findViewById(R.id.flow_planned_activity_date);

                    // Small text
                    TextView smallText = (TextView) v.findViewById(R.id.flow_planned_activity_duration);

                    // This week box
                    View todayBox = v.findViewById(R.id.flow_planned_activity_this_week);

                    // Click listener.
                    View.OnClickListener listener = null;

                    boolean hasImage = workout.getString("type").equals("image");
                    boolean isTest = workout.getString("type").equals("test");
                    String imageUrl = null;
                    String titleText = "";

                    // Put in info.
                    if (hasImage) {
                        List<Model> images = workout.getModelList("images");

                        smallText.setText(workout.getString("description"));
                        titleText = workout.getString("title");
                        title.setText(titleText);

                        // Show image.
                        if (images.size() > 0) {
                            Picasso.with(getContext()).load(images.get(0).getString("medium_url")).into(image);
                        } else {
                            image.setImageResource(Utilities.getWorkoutBgImageId(
                                    getActivity(), workout.getString("icon_id"), workout.getString("type")));
                        }
                    } else if (isTest) {
                        titleText = workout.getString("title");
                        title.setText(titleText);
                        final int questions = workout.getModelList("values").size();
                        smallText.setText(getResources().getQuantityString(R.plurals.x_questions, questions, questions));
                        String resourceName = "workout_bg_" + workout.getString("icon_id");
                        int resourceId = getResources().getIdentifier(resourceName, "drawable", getActivity().getPackageName());
                        if (resourceId == 0) {
                            resourceId = R.drawable.workout_bg_25;
                        }
                        image.setImageResource(resourceId);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SurveyActivity.start(getActivity(), workout);
                            }
                        };
                    } else {
                        if (workout.getString("type").equals("task")) {
                            Model imageData = workout.getModel("image");
                            if (imageData == null) {
                                image.setImageResource(Utilities.getWorkoutBgImageId(
                                        getActivity(), workout.getString("icon_id"), workout.getString("type")));
                            } else {
                                imageUrl = imageData.getString("large_url");
                                if (imageUrl != null) {
                                    Picasso.with(getContext()).load(imageUrl).into(image);
                                }
                            }
                            titleText = workout.getString("title");
                            if (titleText == null || titleText.length() == 0) {
                                titleText = workout.getString("template_name");
                            }
                            if (titleText == null || titleText.length() == 0) {
                                titleText = workout.getString("activity");
                            }
                            title.setText(titleText);
                            Long duration = workout.getLong("duration", 0L);
                            if (duration == 0) {
                                smallText.setVisibility(View.INVISIBLE);
                            } else {
                                int minutes = (int) (duration / 60);
                                int hours = minutes / 60;
                                minutes = minutes % 60;
                                smallText.setText((hours > 0 ? hours + " " + getString(R.string.h) + " " : "") +
                                        minutes + " " + getString(R.string.min));
                            }
                        } else {
                            image.setImageResource(Utilities.getWorkoutBgImageId(
                                    getActivity(), workout.getString("icon_id"), workout.getString("type")));
                            titleText = workout.getString("title");
                            if (titleText == null || titleText.length() == 0) {
                                titleText = workout.getString("template_name");
                            }
                            if (titleText == null || titleText.length() == 0) {
                                titleText = workout.getString("activity");
                            }
                            title.setText(titleText);
                            Long duration = workout.getLong("duration", 0L);
                            if (duration == 0) {
                                smallText.setVisibility(View.INVISIBLE);
                            } else {
                                int minutes = (int) (duration / 60);
                                int hours = minutes / 60;
                                minutes = minutes % 60;
                                smallText.setText((hours > 0 ? hours + " " + getString(R.string.h) + " " : "") +
                                        minutes + " " + getString(R.string.min));
                            }
                        }
                    }

                    // Coach product.
                    try {
                        subtitle.setText(workout.getModel("coachinfo").getString("product"));
                    } catch (NullPointerException e) {
                        subtitle.setText("");
                    }

                    final String finalTitleText = titleText;
                    final String finalImageUrl = imageUrl;
                    if (listener == null) {
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                List<Model> order = workout.getModelList("workout_order");
                                boolean isStrength = "strength".equals(workout.getString("type"));
                                if (isStrength && order != null && order.size() > 0) {
                                    Intent intent = new Intent(getContext(), PerformWorkoutIntroActivity.class);
                                    intent.putExtra("workout", workout);
                                    startActivityForResult(intent, 1);
                                } else {
                                    BackgroundData.put("background_data_workout", workout);
                                    NotationDetailsActivity.startWithTransition(FlowFragment.this,
                                            workout.getString("notation_type"),
                                            workout.getString("id"),
                                            finalTitleText,
                                            workout.getString("icon_id"),
                                            finalImageUrl,
                                            image);
                                }
                            }
                        });
                    } else {
                        v.setOnClickListener(listener);
                    }

                    // This week?
                    DateTime dateTime = workout.getDate("date");
                    if (DateTime.now().weekOfWeekyear().get() == dateTime.weekOfWeekyear().get() && DateTime.now().getWeekyear() == dateTime.getWeekyear()) {
                        todayBox.setVisibility(View.VISIBLE);
                    } else {
                        todayBox.setVisibility(View.GONE);
                    }

                    // Date
                    largeText.setText(dateTime.toString("EEE, d MMM"));

                    layout.addView(v);
                }

                mPlannedActivitiesDone = true;
                showTransitionIfDone();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                mPlannedActivitiesDone = true;
                mHavePlannedActivities = false;
                showTransitionIfDone();
            }
        });
    }

    public void loadCoaches(final View root) {
        getShapeLinkManager().load(new GetCoachesRequest(), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model response) {
                List<Model> cs = response.getModelList("coaches");
                List<Model> coaches = new ArrayList<>(cs.size());
                for (final Model coach : cs) {
                    if (!coach.getBoolean("coach_chat", false)) {
                        continue;
                    }

                    // Check for uniqueness.
                    boolean alreadyListed = false;
                    for (Model coachToCheck : coaches) {
                        if (coachToCheck.getModel("coach").getModel("user").getInt("id").equals(
                                coach.getModel("coach").getModel("user").getInt("id"))) {
                            alreadyListed = true;
                            break;
                        }
                    }
                    if (alreadyListed) {
                        continue;
                    }
                    coaches.add(coach);
                }

                if (coaches.isEmpty()) {
                    root.findViewById(R.id.flow_fragment_layout_coaches).setVisibility(View.GONE);
                } else {
                    root.findViewById(R.id.flow_fragment_layout_coaches).setVisibility(View.VISIBLE);
                }

                mCoachesListAdapter.setCoaches(coaches);

                // Show unread messages.
                checkCoachChatMessages();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() == null) {
            return;
        }
        switch (resultCode) {
            case Activity.RESULT_OK:
                mDontReload = true;
                break;
            case Activity.RESULT_FIRST_USER:
            case PerformWorkoutIntroActivity.RESULT_SOMETHING_CHANGED:
                postponeEnterTransition();
                mLatestActivitiesDone = false;
                mPlannedActivitiesDone = false;
                mDontReload = false;
                break;
        }
    }

    private View.OnClickListener getCoachHeadClickListener(final int coachId, final String coachName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ConversationActivity.class);
                intent.putExtra("userId", coachId);
                intent.putExtra("userName", coachName);
                getActivity().startActivity(intent);
            }
        };
    }

    private void checkNotifications() {
        getShapeLinkManager().refresh(new GetNumberOfUnreadNotificationsRequest(), new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {
                int nbr = model.getInt("new_notifications_count");
                View v = getView();
                if (v != null) {
                    TransitionManager.beginDelayedTransition((ViewGroup) v.findViewById(R.id.flow_fragment_notifications_indicator_layout));
                    v.findViewById(R.id.flow_fragment_notifications_indicator).setVisibility(nbr > 0 ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    private void checkCoachChatMessages() {
        for (final Model coach : mCoachesListAdapter.getCoaches()) {
            final int coachId = coach.getModel("coach").getModel("user").getInt("id");
            getShapeLinkManager().refresh(new GetConversation(coachId, 0), new ModelListener() {
                @Override
                public void onRequestSuccess(Model model) {
                    try {
                        final List<Model> messages = model.getModelList("messages");
                        final int nbr = CoachMessageUtils.countUnread(messages, getContext(), coachId);
                        coach.put(KEY_UNREAD_MESSAGES, nbr);
                        mCoachesListAdapter.notifyDataSetChanged();
                    } catch (NullPointerException e) {
                        Log.exception(e);
                    }
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {

                }
            });
        }
    }

    private void showContextMenu(View view, final Model data, boolean edit, final boolean deleteAll) {
        PopupMenu popupMenu = new PopupMenu(FacebookSdk.getApplicationContext(), view);
        int order = 0;
        int group = 0;
        Menu menu = popupMenu.getMenu();
        if (edit) {
            menu.add(group, ITEM_ID_EDIT, order++, getString(R.string.Edit));
        }
        menu.add(group, ITEM_ID_DELETE, order++, getString(R.string.Delete));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case ITEM_ID_DELETE:
                        deleteItem(data, deleteAll);
                        break;
                    case ITEM_ID_EDIT:
                        ((ShapeLinkActivity) getActivity()).editNotation(data, false);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void deleteItem(final Model data, final boolean planned) {
        getShapeLinkManager().execute(new DeleteNotationRequest(data), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model response) {
                if (planned) {
                    loadPlannedActivities();
                } else {
                    loadLatestActivities(getView());
                }
            }
        });
    }

    private class CoachesListAdapter extends RecyclerView.Adapter {

        private int mViewId;

        private List<Model> mCoaches = new LinkedList<>();

        public CoachesListAdapter(int viewId) {
            mViewId = viewId;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(mViewId, parent, false);
            return new CoachViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Model coach = mCoaches.get(position);
            Model user = coach.getModel("coach").getModel("user");

            // Setup the image.
            ImageView image = (ImageView) holder.itemView.findViewById(R.id.store_coaches_fragment_coach_item_head);
            Utilities.instance().niceLoad(getActivity(), user.getString("image")).into(image);

            // Name
            TextView name = (TextView) holder.itemView.findViewById(R.id.store_coaches_fragment_coach_item_name);
            name.setText(user.getString("firstname"));

            // Set unread indicator.
            TextView unreadIndicator = (TextView) holder.itemView.findViewById(R.id.store_coaches_fragment_coach_item_unread_indicator);
            int unreadMessages = coach.getInt(KEY_UNREAD_MESSAGES, 0);
            if (unreadMessages == 0) {
                unreadIndicator.setVisibility(View.GONE);
            } else if (unreadMessages < 10) {
                unreadIndicator.setVisibility(View.VISIBLE);
                unreadIndicator.setText(Integer.toString(unreadMessages));
            } else {
                unreadIndicator.setVisibility(View.VISIBLE);
                unreadIndicator.setText("");
            }

            // Click listener.
            View.OnClickListener onClickListener = getCoachHeadClickListener(user.getInt("id"), user.getString("firstname"));
            holder.itemView.setOnClickListener(onClickListener);
        }

        public void setCoaches(List<Model> coaches) {
            mCoaches = coaches;
            notifyDataSetChanged();
        }

        public List<Model> getCoaches() {
            return mCoaches;
        }

        @Override
        public int getItemCount() {
            return mCoaches == null ? 0 : mCoaches.size();
        }

        private class CoachViewHolder extends RecyclerView.ViewHolder {
            public CoachViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    private abstract class EndAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
