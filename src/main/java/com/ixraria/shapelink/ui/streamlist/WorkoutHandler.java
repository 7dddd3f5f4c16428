/*
 * Renders a workout entry from a generic key/value Model into a stream card or a details screen.
 * update picks the view mode: the details path builds the strength exercise list first, so its
 * total lifted weight can feed the shared summary grid built by updateDetailsFlow, and it adds
 * per-activity boxes for cardiogym. The static helpers lay out a strength workout from its
 * workout_order entries and find or remove an exercise by position. Positions count only exercise
 * entries, with lap contents counted once per iteration, so a position handed to a listener can be
 * looked up again with getOrderByIndex.
 */
package com.ixraria.shapelink.ui.streamlist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.transition.TransitionManager;

import com.google.common.base.Strings;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.ui.information.ExerciseInformationActivity;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.util.LatoTextView;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class WorkoutHandler extends BaseHandler {

    /**
     * Callbacks from a strength exercise row; positions are exercise-only indexes as numbered by
     * addStrengthExercises, and onDuplicate receives the workout_order entry rather than the
     * exercise definition.
     */
    public interface ExercisesClickListener {
        void onClick(int position);
        void onDelete(int position);
        void onDuplicate(Model exerciseItem);
    }

    /**
     * Overwritten on every update call with the model's status value.
     */
    private String status;
    private org.joda.time.format.DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss");

    public WorkoutHandler(Context context, ItemView itemView) {
        super(context, itemView);

    }

    /**
     * Fills the holder for one item, branching on itemView; planned status is the literal
     * "planned" and is checked once here for both branches.
     */
    @Override
    void update(Model itemModel, NotationItemHolder holder) {

        String type;

        this.status = itemModel.getString("status");
        boolean isPlanned = (status != null) && (status.equals("planned"));
        String activity = itemModel.getString("activity");
        holder.updateTitle(itemModel, activity);

        type = itemModel.getString("type");

        if (itemView == ItemView.Details)
            updateDetails(itemModel, holder, type, isPlanned);
        else {
            // Stream cards show a planned marker in place of the comments and pepps row.
            if (isPlanned) {
                holder.plannedIndicator.setVisibility(View.VISIBLE);
                holder.commentsAndPepps.setVisibility(View.GONE);
            }
            // A weight total of 0 is passed because the stream path never builds strength
            // exercises, so no total weight line appears there.
            updateDetailsFlow(itemModel, holder, 0);

            
            String mapImageUrl = itemModel.getString("route_image_url");
            // The map view is only made visible when a route image URL exists; with a null or
            // empty URL its visibility is left as it was.
            if (!Strings.isNullOrEmpty(mapImageUrl)) {
                Utilities.instance().niceLoad(getContext(), mapImageUrl).into(holder.mapImageView);

                holder.mapImageView.setVisibility(View.VISIBLE);
            }
            // Stream cards keep the comment to one line ending in an ellipsis.
            holder.commentText.setSingleLine(true);
            holder.commentText.setEllipsize(TextUtils.TruncateAt.END);



            Integer duration = itemModel.getInt("duration");
            if (duration == null)
                duration = itemModel.getInt("seconds");
            // Appends the localized Workout word to view_title and writes it back into the model,
            // so later readers of view_title get the suffixed text, e.g. "Morning" becomes
            // "Morning Workout".
            String title = itemModel.get("view_title") + " " + resources.getString(R.string.Workout);
            itemModel.put("view_title", title);
        }
    }

    /**
     * Builds the details view; for strength workouts the exercise list has to be built before
     * updateDetailsFlow because its summed weight becomes the Total weight line.
     */
    private void updateDetails(Model itemModel, NotationItemHolder holder, String type, boolean isPlanned) {
        List<Model> exercises;
        float totalKG = 0;

        if (isPlanned) {
            holder.plannedLayout.setVisibility(View.VISIBLE);
            holder.plannedText.setVisibility(View.VISIBLE);
        }

        // Only the "strength" type gets the exercise list; type must be non-null here because
        // equals is called on it.
        if (type.equals("strength")) {
            exercises = itemModel.getModelList("strength_exercises");
            final List<Model> workoutOrders = itemModel.getModelList("workout_order");

            // A fresh container replaces whatever the strength layout held, so rebinding the
            // holder does not stack duplicate lists.
            final LinearLayout container = (LinearLayout) inflater.inflate(R.layout.strength_exercises_with_summary, holder.strengthExerciseLayout, false);
            holder.strengthExerciseLayout.setVisibility(View.VISIBLE);
            holder.strengthExerciseLayout.removeAllViews();
            holder.strengthExerciseLayout.addView(container);

            final LinearLayout exercisesLayout = (LinearLayout) container.findViewById(R.id.strength_exercises_with_summary_layout);
            String weight_unit = itemModel.getString("weight_unit");
            
            // showControls is false, so rows get no copy/delete menu and onDelete and onDuplicate
            // below are never triggered from this screen.
            final StrengthExerciseSummary summary = addStrengthExercises(getContext(), inflater, exercises, workoutOrders, exercisesLayout, weight_unit, false, new ExercisesClickListener() {
                @Override
                public void onClick(int position) {
                    // Maps the row position back to its workout_order entry using the same
                    // exercise-only counting that numbered the rows.
                    Model currentExerciseItem = getOrderByIndex(position, workoutOrders);

                    // Find current exercise in exercises by id
                    String exerciseId = currentExerciseItem.getModel("data").getString("exercise_id");
                    Model currentExercise = Utilities.getExercise(exerciseId, exercises);
                    if (currentExercise == null)
                        return;

                    Model video = currentExercise.getModel("video");
                    // Exercises without a video get a short toast instead of opening the
                    // information screen.
                    if (video == null) {
                        Toast.makeText(context, R.string.No_more_information_available, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String videoId = video.getString("id");
                    String description = video.getString("description");

                    // Start ExerciseInformationActivity with given video ID
                    Intent intent = new Intent(context, ExerciseInformationActivity.class);
                    intent.putExtra("video_id", videoId);
                    intent.putExtra("description", description);
                    context.startActivity(intent);
                }

                @Override
                public void onDelete(int position) {
                }

                @Override
                public void onDuplicate(Model exerciseItem) {
                }
            });

            // Raw sum of reps times weight over all listed rows; converted to the user's unit
            // later in updateDetailsFlow.
            totalKG = summary.getWeight();

            final TextView summaryTextView = container.findViewById(R.id.strength_exercises_with_summary_text);
            summaryTextView.setText(summary.getSummaryText());

            final View titleTextView = container.findViewById(R.id.strength_exercises_with_summary_title);
            // The joined exercise names act as a collapsed preview; tapping them reveals the full
            // list with an animated transition and hides the preview and its title.
            summaryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransitionManager.beginDelayedTransition(container);
                    exercisesLayout.setVisibility(View.VISIBLE);
                    summaryTextView.setVisibility(View.GONE);
                    titleTextView.setVisibility(View.GONE);
                }
            });
        }

        // Called for every type, strength or not; totalKG stays 0 for non-strength types, which
        // suppresses the weight line.
        updateDetailsFlow(itemModel, holder, totalKG);

        if (S.is(type, "cardiogym")) {
            handleCardioGym(itemModel, holder);
        }
    }

    /**
     * Sets the title and per-activity rows for a cardiogym workout and returns whether it holds
     * exactly one activity.
     */
    private boolean handleCardioGym(Model itemModel, NotationItemHolder holder) {
        final boolean isCDG;
        List<Model> cardiogymList = itemModel.getModelList("cardiogym_activities");
        // With exactly one activity its name becomes the title; with zero or several the generic
        // Cardio gym title is used.
        isCDG = (cardiogymList.size() == 1);
        if (isCDG) {
            Model activityModel = cardiogymList.get(0);
            holder.updateTitle(itemModel, activityModel.getString("activity"));
        } else
            holder.updateTitle(itemModel, resources.getString(R.string.Cardio_gym));

        // A stream card with a single activity needs no extra rows since the title already names
        // it; details always list each activity.
        if (itemView == ItemView.Details || !isCDG) {
            holder.extraDetailsLayout.removeAllViews();
            // loop over cardioGymItem list:
            if (itemView == ItemView.Details) {
                for (Model cardiogym : itemModel.getModelList("cardiogym_activities")) {
                    View lv = inflater.inflate(R.layout.notation_item_summary_part, holder.extraDetailsLayout, false);
                    TextView subComment = (TextView) lv.findViewById(R.id.subComment);
                    SummaryBoxHolder sh = new SummaryBoxHolder(lv);
                    sh.reset();
                    sh.title.setVisibility(View.VISIBLE);
                    sh.title.setText(cardiogym.getString("activity"));

                    // Rows are filled consecutively, so an optional box that is not shown leaves
                    // its row for the next box. Example: time goes to row 0; distance is tried on
                    // row 1 and, if absent, idx stays 1 so speed takes row 1; if speed shows, idx
                    // becomes 2 for pace. Level, intensity and calories always take the next three
                    // rows.
                    int idx = 0;
                    // timeBox parses duration as an integer, so each activity needs a numeric
                    // duration string.
                    timeBox(cardiogym, sh.rows[idx]);
                    if (distanceBox(cardiogym, sh.rows[++idx]))
                        idx++;
                    if (speedBox(cardiogym, sh.rows[idx]))
                        idx++;
                    if (paceBox(cardiogym, sh.rows[idx]))
                        idx++;
                    levelBox(cardiogym, sh.rows[idx++]);
                    intensityBox(cardiogym, sh.rows[idx++]);
                    calorieBox(cardiogym, sh.rows[idx++]);

                    holder.extraDetailsLayout.addView(lv);
                    // The sub-comment is hidden when the activity has no description, so an empty
                    // line does not take space.
                    String cdgDescription = cardiogym.getString("description");
                    if (Strings.isNullOrEmpty(cdgDescription)) {
                        subComment.setVisibility(View.GONE);
                    } else {
                        subComment.setVisibility(View.VISIBLE);
                        subComment.setText(cdgDescription);
                    }
                }
            } else { // ItemView.Stream
                for (Model cardiogym : cardiogymList) {
                    View lv = inflater.inflate(R.layout.notation_item_cardiogym_item, holder.extraDetailsLayout, false);
                    holder.extraDetailsLayout.addView(lv);
                    TextView activityTextView = (TextView) lv.findViewById(R.id.activity);
                    TextView timeTextView = (TextView) lv.findViewById(R.id.time);
                    String activityTitle = cardiogym.getString("activity");
                    activityTextView.setText(activityTitle);
                    String durationStr = cardiogym.getString("duration");
                    // Duration is in seconds and shown as whole minutes, truncated: "1830" becomes
                    // "30".
                    String minutesStr = String.valueOf(Integer.valueOf(durationStr) / 60);
                    timeTextView.setText(minutesStr);
                }
            }
            holder.extraDetailsLayout.setVisibility(View.VISIBLE);
        }

        return isCDG;
    }

    /**
     * Collects labeled lines for the fields present in the model, then lays them out two per row
     * in summaryLayout; also sets the date text when the holder has a date view.
     */
    private void updateDetailsFlow(Model itemModel, NotationItemHolder holder, float totalKG) {
        List<Spanned> summaryLines = new ArrayList<>();

        DateTime time;
        // A missing or unparsable "yyyy-MM-dd" date falls back to the current time instead of
        // failing the whole bind.
        try {
            time = DateTime.parse(itemModel.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            time = new DateTime();
        }
        if (holder.dateTextView != null) {
            Spanned html = Html.fromHtml("<b>" + getContext().getString(R.string.Date) + ": </b>" + time.toString("dd MMM yyyy"));
            holder.dateTextView.setText(html);
        }

        // Duration falls back to "seconds" and is shown as whole minutes by integer division, e.g.
        // 1830 gives "30 min"; the Time line is added even when both are absent, with an empty
        // value.
        Integer duration = itemModel.getInt("duration");
        if (duration == null)
            duration = itemModel.getInt("seconds");
        String durationStr = "";
        if (duration != null) {
            durationStr = (duration / 60) + " min";
        }
        Spanned timeLine = Html.fromHtml("<b>" + getContext().getString(R.string.Time) + ": </b>" + Html.fromHtml(durationStr));
        summaryLines.add(timeLine);

        // Distance is only shown when positive, converted to the user's distance unit and printed
        // with two decimals.
        if (itemModel.containsKey("distance")) {
            float distance = itemModel.getFloat("distance", 0);
            if (distance > 0) {
                Model convertedUnits = Utilities.convertUnitForDisplay(context, distance, SettingsActivity.UNIT_DISTANCE);
                String unit = convertedUnits.getString("unit");
                Spanned distanceLine = Html.fromHtml("<b>" + getContext().getString(R.string.Distance) + ": </b>" + String.format("%.2f", convertedUnits.getFloat("value")) + unit);
                summaryLines.add(distanceLine);
            }
        }

        if (itemModel.containsKey("kcal")) {
            // An empty or missing kcal value shows as "auto"; a literal "0" suppresses the line,
            // but the line is still built first.
            String calories = itemModel.getStringNotEmpty("kcal", "auto");
            String caloriesFormat = "<b>%s:</b> %s %s";
            Spanned caloriesLine = Html.fromHtml(tryFormat(caloriesFormat, getContext().getString(R.string.Calories), calories, resources.getString(R.string.kcal)));
            if (!"0".equals(calories))
                summaryLines.add(caloriesLine);
        }

        if (itemModel.containsKey("speed")) {
            float speed = itemModel.getFloat("speed", 0);
            if (speed > 0) {
                Model convertedUnits = Utilities.convertUnitForDisplay(getContext(), speed, SettingsActivity.UNIT_DISTANCE);
                String unit = convertedUnits.getString("unit");
                Spanned speedLine = Html.fromHtml(String.format("<b>%s:</b> %.2f %s/h", getContext().getString(R.string.Speed), convertedUnits.getFloat("value"), unit));
                summaryLines.add(speedLine);
            }
        }

        // Pace is stored as a "mm:ss" string per kilometre; empty values and "00:00" are skipped.
        if (itemModel.containsKey("pace")) {
            String pace = itemModel.getString("pace");
            Model units = Utilities.getUnits(getContext());
            if (!Strings.isNullOrEmpty(pace) && !"00:00".equals(pace)) {
                Spanned paceLine = null;
                // For miles, per-km seconds are scaled by 1.609344 to get seconds per mile.
                // Example: "05:00" is 300 s, giving 482.8 s, 8 minutes and a 2.8 s remainder,
                // shown as "8: 3 min/mi".
                if (units.getString(SettingsActivity.UNIT_DISTANCE).equals(getContext().getString(R.string.miles))) {
                    DateTime pt = DateTime.parse(pace, DateTimeFormat.forPattern("mm:ss"));
                    float seconds = pt.getSecondOfDay();
                    seconds *= 1.609344f;
                    int minutes = (int) (seconds / 60);
                    float secondsRemainder = seconds - (minutes * 60);
                    if (minutes > 0 || secondsRemainder > 0) {
                        String paceFormat = "<b>%s:</b> %d: %.0f %s";
                        paceLine = Html.fromHtml(tryFormat(paceFormat, getContext().getString(R.string.Pace), minutes, secondsRemainder, "min/mi"));
                    }
                } else {
                    String paceFormat = "<b>%s:</b> %s %s";
                    paceLine = Html.fromHtml(tryFormat(paceFormat, getContext().getString(R.string.Pace), pace, "min/km"));
                }
                if (paceLine != null)
                    summaryLines.add(paceLine);
            }
        }

        // Average and max are each included only when positive, e.g. average 140 and max 175 give
        // the localized "average 140 max 175"; with both zero the line is dropped.
        if (itemModel.containsKey("pulse_average")) {
            int pulseAverage = itemModel.getInt("pulse_average", 0);
            int pulseMax = itemModel.getInt("pulse_max", 0);
            StringBuilder pulsestring = new StringBuilder();
            if (pulseAverage > 0) {
                pulsestring.append(resources.getString(R.string.average));
                pulsestring.append(" ").append(pulseAverage);
            }
            if (pulseMax > 0) {
                pulsestring.append(" ").append(resources.getString(R.string.max)).append(" ").append(pulseMax);
            }
            if (pulsestring.length() > 0) {
                Spanned pulseLine = Html.fromHtml("<b>" + getContext().getString(R.string.Pulse) + ": </b>" + pulsestring.toString());
                summaryLines.add(pulseLine);
            }
        }

        // Level is shown whenever the key exists, even if its value is empty.
        if (itemModel.containsKey("level")) {
            String levelLabel = getContext().getString(R.string.Level);
            Spanned levelLine = Html.fromHtml("<b>" + levelLabel + ": </b>" + itemModel.getString("level"));
            summaryLines.add(levelLine);
        }
        // totalKG arrives in the stored weight unit and is converted for display with no decimals,
        // e.g. 2450 shows as "2450" plus the user's weight unit when no conversion applies.
        if (totalKG != 0) {
            float weight = Utilities.convertUnitForDisplay(context, totalKG, SettingsActivity.UNIT_WEIGHT).getFloat("value");
            String units = Utilities.getUnits(getContext()).getString(SettingsActivity.UNIT_WEIGHT);
            CharSequence totalWeightLabel = getContext().getString(R.string.Total_weight);
            Spanned totalWeightLine = Html.fromHtml("<b>" + totalWeightLabel + ": </b>" + String.format("%.0f", Float.valueOf(weight)) + " " + units);
            summaryLines.add(totalWeightLine);
        }

        // Each inflated row holds two lines, so idx advances an extra step inside the loop; five
        // lines give three rows, the last with an empty second column.
        for (int idx = 0; idx < summaryLines.size(); idx++) {
            Spanned line = summaryLines.get(idx);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View lv = inflater.inflate(R.layout.summary_item, holder.summaryLayout, false);
            TextView firstTextView = (TextView) lv.findViewById(R.id.firstText);
            TextView secondTextView = (TextView) lv.findViewById(R.id.secondText);
            firstTextView.setText(line);
            if (idx + 1 < summaryLines.size()) {
                idx++;
                secondTextView.setText(summaryLines.get(idx));
            }
            else
                secondTextView.setText("");
            holder.summaryLayout.addView(lv);
        }
        holder.summaryLayout.setVisibility(View.VISIBLE);
    }

    ///////////////////////////// Summary boxes /////////////////////////////////////

    private void calorieBox(@NonNull Model itemModel, InfoBoxHolder ib) {
        // An empty kcal value is shown as "auto", e.g. "auto kcal"; a numeric value reads like
        // "350 kcal".
        String formatString = "%s %s";
        Object[] formatParams = new Object[]{itemModel.getStringNotEmpty("kcal", "auto"), resources.getString(R.string.kcal)};
        String calories = tryFormat(formatString, formatParams);

        ib.update(calories, resources.getString(R.string.Calories), R.drawable.kcal2);
    }

    /**
     * Level text is passed through as stored, including null when the key is missing.
     */
    private void levelBox(@NonNull Model itemModel, InfoBoxHolder ib) {
        String level = itemModel.getString("level");
        ib.update(level, resources.getString(R.string.Level), R.drawable.gauge2);
    }

    /**
     * Tolerates a missing box holder and returns without drawing.
     */
    private void intensityBox(@NonNull Model itemModel, InfoBoxHolder ib) {
        if (ib == null)
            return;
        String intensity = itemModel.getString("intensity");
        ib.update(intensity, resources.getString(R.string.Intensity), R.drawable.intensity2);
    }

    /**
     * Builds the same average/max pulse text as updateDetailsFlow and reports whether the box was
     * filled, so callers can reuse the row when nothing is shown.
     */
    private boolean pulseBox(@NonNull Model itemModel, InfoBoxHolder ib) {
        boolean shown = false;
        if (ib == null)
            return false;

        int pulseAverage = itemModel.getInt("pulse_average", 0);
        int pulseMax = itemModel.getInt("pulse_max", 0);
        StringBuilder pulsestring = new StringBuilder();
        if (pulseAverage > 0) {
            pulsestring.append(resources.getString(R.string.average));
            pulsestring.append(" ").append(pulseAverage);
        }
        if (pulseMax > 0) {
            pulsestring.append(" ").append(resources.getString(R.string.max)).append(" ").append(pulseMax);
        }
        if (pulsestring.length() > 0) {
            ib.update(pulsestring.toString(), resources.getString(R.string.Pulse_bpm), R.drawable.add_pulse);
            shown = true;
        }
        return shown;
    }

    /**
     * Returns true only when a pace string exists, a distance string is non-empty and the pace is
     * not "00:00"; the row index logic in handleCardioGym depends on that result.
     */
    private boolean paceBox(@NonNull Model itemModel, InfoBoxHolder pb) {
        boolean shown = false;
        String distance = itemModel.getString("distance");
        String pace = itemModel.getString("pace");
        Model units = Utilities.getUnits(getContext());
        if (!Strings.isNullOrEmpty(pace) && !"".equals(pace)) {
            String unit;
            String str = null;
            if (units.getString(SettingsActivity.UNIT_DISTANCE).equals(getContext().getString(R.string.miles))) {
                // Same per-km to per-mile scaling as the summary line, but formatted without a
                // space after the colon: "05:00" gives "8:3 min/mi".
                DateTime pt = DateTime.parse(pace, DateTimeFormat.forPattern("mm:ss"));
                float seconds = pt.getSecondOfDay();
                seconds *= 1.609344f;
                int minutes = (int) (seconds / 60);
                float secondsRemainder = seconds - (minutes * 60);
                unit = "min/mi";
                str = tryFormat("%d:%.0f %s", minutes, secondsRemainder, unit);

            } else {
                unit = "min/km";
                str = tryFormat("%s %s", pace, unit);
            }
            if (str != null && !Strings.isNullOrEmpty(distance) && !pace.equals("00:00")) {
                pb.update(str, resources.getString(R.string.Pace), R.drawable.gauge2);
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Speed is only shown when positive, converted with the distance unit and suffixed "/h", e.g.
     * "12.50" followed by the converter's unit and "/h".
     */
    private boolean speedBox(@NonNull Model itemModel, InfoBoxHolder sb) {
        boolean shown = false;
        float speed = itemModel.getFloat("speed", 0f);
        if (speed > 0) {
            Model convertedUnits = Utilities.convertUnitForDisplay(getContext(), speed, SettingsActivity.UNIT_DISTANCE);
            String speedFormat = "%.2f %s/h";
            sb.update(String.format(speedFormat, convertedUnits.getFloat("value"), convertedUnits.getString("unit")), resources.getString(R.string.Speed), R.drawable.gauge2);
            shown = true;
        }
        return shown;
    }

    /**
     * Returns whether a positive distance was drawn, so the caller advances to the next row only
     * when this box is used.
     */
    private boolean distanceBox(@NonNull Model itemModel, InfoBoxHolder rh) {
        float distance;
        Model convertedUnits;
        boolean shown = false;
        distance = itemModel.getFloat("distance", 0f);
        if (distance > 0) {
            convertedUnits = Utilities.convertUnitForDisplay(context, distance, SettingsActivity.UNIT_DISTANCE);
            rh.update(String.format("%.2f %s", convertedUnits.getFloat("value"), convertedUnits.getString("unit")), resources.getString(R.string.Distance), R.drawable.distance2);
            shown = true;
        }
        return shown;
    }

    /**
     * Draws the duration into the box and, in the stream view, overwrites the same box with the
     * date; the returned text is always the duration.
     */
    private String dateOrTimeBox(@NonNull Model itemModel, InfoBoxHolder rh) {
        String result = timeBox(itemModel, rh);
        if (itemView == ItemView.Stream)
            dateBox(itemModel, rh);

        return result;
    }

    /**
     * Duration must be a numeric string of seconds; it is shown as whole minutes and returned even
     * when no box holder is given.
     */
    private String timeBox(@NonNull Model itemModel, InfoBoxHolder rh) {
        String time = itemModel.getString("duration");
        String totalTime = Integer.valueOf(time) / 60 + " " + context.getString(R.string.min);
        if (rh != null)
            rh.update(totalTime, resources.getString(R.string.Time), R.drawable.time2);
        return totalTime;
    }

    /**
     * Shows the stored date string as is, without reformatting.
     */
    private void dateBox(Model itemModel, InfoBoxHolder rh) {
        String endTimestamp = itemModel.getString("date");
        if (rh != null) {
            rh.update(endTimestamp, resources.getString(R.string.Date), R.drawable.calendar_3);
        }
    }

    /**
     * Walks the flattened order list and returns the index-th entry whose type is "exercise",
     * skipping rests; returns null when fewer exercises exist than index + 1.
     */
    public static Model getOrderByIndex(int index, List<Model> workoutOrder) {
        int exerciseCount = 0;
        List<Model> exercises = Utilities.flattenWorkoutOrders(workoutOrder);
        Model exerciseItem = null;
        for (Model item : exercises) {
            String orderType = item.getString("type");
            if ("exercise".equals(orderType)) {
                if (exerciseCount == index) {
                    exerciseItem = item;
                    break;
                }
                exerciseCount++;
            }
        }
        return exerciseItem;
    }

    /**
     * Removes the exercise at a position counted like addStrengthExercises: top-level exercises
     * count once, and a lap's exercises are counted again for each of its iterations, while rests
     * never count.
     */
    public static void removeOrderByIndex(int index, List<Model> workoutOrder) {
        int exerciseCount = 0;

        Iterator<Model> orderIterator = workoutOrder.iterator();

        while(orderIterator.hasNext()) {
            Model order = orderIterator.next();

            String orderType = order.getString("type");
            switch(orderType) {
                case "lap": {
                    Model data = order.getModel("data");
                    int iterations = data.getInt("iterations");

                    // Each iteration walks the same lap_order list with a fresh iterator, so with
                    // 2 iterations of [A, B] the positions are A=0, B=1, A=2, B=3; a match removes
                    // the entry from that one shared list.
                    for (int i = 0; i < iterations; i++) {
                        Iterator<Model> lapOrderIterator = data.getModelList("lap_order").iterator();

                        while(lapOrderIterator.hasNext()) {
                            Model lapOrder = lapOrderIterator.next();
                            String lapOrderType = lapOrder.getString("type");

                            if ("exercise".equals(lapOrderType)) {
                                if (exerciseCount == index) {
                                    lapOrderIterator.remove();
                                }
                                exerciseCount++;
                            }
                        }
                    }
                    break;
                }
                case "exercise": {
                    // Counting continues after a removal, but since exerciseCount only grows no
                    // second entry can match the same index.
                    if (exerciseCount == index) {
                        orderIterator.remove();
                    }
                    exerciseCount++;
                    break;
                }
            }
        }
    }
    

    /**
     * Clears exercisesLayout and rebuilds it from workoutOrders in order, adding lap headers, rest
     * rows and exercise rows; returns distinct exercise names and the summed reps times weight.
     */
    public static StrengthExerciseSummary addStrengthExercises(Context context, LayoutInflater inflater, List<Model> exercises, List<Model> workoutOrders, LinearLayout exercisesLayout, String unit, boolean showControls, ExercisesClickListener clickListener) {
        float totalKg = 0f;
        exercisesLayout.removeAllViews();

        StrengthExerciseSummary summary = new StrengthExerciseSummary();

        int position = 0;

        // The "Exercises" heading is only added when there is at least one order entry.
        if (!workoutOrders.isEmpty()) {
            TextView text = new LatoTextView(context);
            text.setText(context.getString(R.string.Exercises));

            Resources res = context.getResources();
            // The padding dimension is read as pixels and passed through getValueInDp before use
            // on all four sides.
            int padding = (int) Utilities.getValueInDp(res, (int) res.getDimension(R.dimen.standard_padding));
            text.setPadding(padding, padding, padding, padding);
            text.setGravity(Gravity.CENTER);

            exercisesLayout.addView(text);
        }

        for(final Model workoutOrder : workoutOrders) {
            String orderType = workoutOrder.getString("type");
            Model exercise;

            switch (orderType) {
                case "exercise": {
                    // Names are collected even when a row cannot be drawn, but an exercise id not
                    // found in exercises adds no name.
                    exercise = Utilities.getExercise(workoutOrder.getModel("data").getString("exercise_id"), exercises);

                    if (exercise != null)
                        summary.addExercise(exercise.getString("name"));

                    // Only exercise rows consume a position; rest entries leave it unchanged,
                    // which keeps positions aligned with getOrderByIndex.
                    totalKg = totalKg + addExerciseLayout(context, inflater, exercises, exercisesLayout, unit, workoutOrder, showControls, position++, clickListener);
                    break;
                }
                case "lap": {
                    View lapLayout = inflater.inflate(R.layout.notation_item_lap_title, exercisesLayout, false);
                    TextView lapText = (TextView) lapLayout.findViewById(R.id.lapText);
                    Model data = workoutOrder.getModel("data");

                    int lapCount;
                    // Prefers done_iterations over planned iterations; getInt returns a boxed
                    // value, so a missing key unboxes to a NullPointerException and the label
                    // falls back to 1 lap.
                    try {
                        if (data.containsKey("done_iterations"))
                            lapCount = data.getInt("done_iterations");
                        else
                            lapCount = data.getInt("iterations");
                    } catch (NullPointerException e) {
                        lapCount = 1;
                    }

                    lapText.setText(context.getString(R.string._Laps, lapCount));
                    exercisesLayout.addView(lapLayout);

                    List<Model> lapOrders = data.getModelList("lap_order");
                    int lapStart = position;
                    // Lap contents are drawn once regardless of the iteration count, so their
                    // weight is added to the total once per listed row.
                    for (Model lapOrder : lapOrders) {
                        if ("rest".equals(lapOrder.getString("type"))) {
                            View restLayout = inflater.inflate(R.layout.notation_item_rest, exercisesLayout, false);
                            TextView restText = (TextView) restLayout.findViewById(R.id.restText);
                            restText.setText(context.getString(R.string.Rest_x_seconds, lapOrder.getModel("data").getString("duration")));
                            exercisesLayout.addView(restLayout);
                        } else {
                            exercise = Utilities.getExercise(lapOrder.getModel("data").getString("exercise_id"), exercises);

                            if (exercise != null)
                                summary.addExercise(exercise.getString("name"));

                            totalKg = totalKg + addExerciseLayout(context, inflater, exercises, exercisesLayout, unit, lapOrder, showControls, position++, clickListener);
                        }
                    }
                    // Example: a lap starting at position 4 with two exercises and 3 iterations
                    // ends the loop at 6, then adds (3 - 1) * 2 = 4, so the next exercise gets
                    // position 10.
                    position += (data.getInt("iterations", 1) - 1) * (position - lapStart); // the next exercises' positions count each iteration, as getOrderByIndex does
                    break;
                }
                // Top-level rests show their duration in seconds and do not take a position.
                case "rest": {
                    View restLayout = inflater.inflate(R.layout.notation_item_rest, exercisesLayout, false);
                    TextView restText = (TextView) restLayout.findViewById(R.id.restText);
                    restText.setText(context.getString(R.string.Rest_x_seconds, workoutOrder.getModel("data").getString("duration")));
                    exercisesLayout.addView(restLayout);
                    break;
                }
            }
        }

        // Stored in the same unit as the entered weights; the caller handles display conversion.
        summary.setWeight(totalKg);

        return summary;
    }

    /**
     * Accumulates the names and weight total produced by addStrengthExercises.
     */
    public static class StrengthExerciseSummary {
        private List<String> mExercises = new LinkedList<>();
        private float mWeight;

        /**
         * Joins names with ", " and no trailing separator, e.g. "Squat, Bench press"; an empty
         * list gives an empty string.
         */
        public String getSummaryText() {
            String text = "";

            for (int i = 0; i < mExercises.size(); i++) {
                text += mExercises.get(i);
                if (i != mExercises.size() - 1)
                    text += ", ";
            }

            return text;
        }

        /**
         * Duplicate names are ignored, so an exercise repeated in several laps appears once, in
         * first-seen order.
         */
        public void addExercise(String exercise) {
            if (!mExercises.contains(exercise))
                mExercises.add(exercise);
        }

        public float getWeight() {
            return mWeight;
        }

        public void setWeight(float weight) {
            mWeight = weight;
        }
    }

    /**
     * Inflates and adds one exercise row and returns its reps times weight; an exercise id not
     * found in exercises returns 0 before the row is added, so no row appears.
     */
    private static float addExerciseLayout(Context context, LayoutInflater inflater, List<Model> exercises, LinearLayout exercisesLayout, String unit, final Model workoutOrder, final boolean showControls, final int position, final ExercisesClickListener clickListener) {

        View itemLayout = inflater.inflate(R.layout.notation_details_strength_item, exercisesLayout, false);
        TextView exerciseName = (TextView) itemLayout.findViewById(R.id.exerciseName);
        TextView coachInstruction = (TextView) itemLayout.findViewById(R.id.coachInstruction);
        TextView exerciseRep = (TextView) itemLayout.findViewById(R.id.exerciseRep);
        TextView exerciseUnit = (TextView) itemLayout.findViewById(R.id.exerciseUnit);
        View exerciseInfo = itemLayout.findViewById(R.id.exerciseInfo);
        View moreInfo = itemLayout.findViewById(R.id.moreInfo);
        View exerciseItem = itemLayout.findViewById(R.id.exerciseItem);

        View menuView = itemLayout.findViewById(R.id.menuBtn);

        // The copy/delete menu is wired only when controls are requested; the position and order
        // entry are captured for the callbacks.
        if (showControls) {
            menuView.setVisibility(View.VISIBLE);
            final PopupMenu popup = new PopupMenu(context, menuView);

            MenuInflater menuInflater = popup.getMenuInflater();

            menuInflater.inflate(R.menu.copy_delete, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_copy:
                            clickListener.onDuplicate(workoutOrder);
                            break;
                        case R.id.action_delete:
                            clickListener.onDelete(position);
                            break;
                    }
                    // Returning false reports the menu item as not consumed by this listener.
                    return false;
                }
            });

            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.show();
                }
            });
        }

        Model exerciseData = workoutOrder.getModel("data");
        String exerciseType = exerciseData.getString("execution_type");

        Model currentExercise = Utilities.getExercise(exerciseData.getString("exercise_id"), exercises);
        if (currentExercise == null)
            return 0;

        // The more-info marker is hidden for exercises without a video.
        if (currentExercise.getModel("video") == null)
            moreInfo.setVisibility(View.GONE);

        exerciseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(position);
            }
        });

        exerciseName.setText(currentExercise.getString("name"));

        String instruction = exerciseData.getString("coach_instruction");
        if (instruction != null && !"".equals(instruction)) {
            coachInstruction.setVisibility(View.VISIBLE);
            coachInstruction.setText(instruction);
        } else {
            // INVISIBLE rather than GONE keeps the instruction's space so rows stay the same
            // height.
            coachInstruction.setVisibility(View.INVISIBLE);
        }

        String exerciseWeight = exerciseData.getString("weight");
        // A missing weight counts as "0", which shows the REPS label and contributes nothing to
        // the total.
        exerciseWeight = exerciseWeight == null ? "0" : exerciseWeight;

        float kg = 0;

        switch(exerciseType) {
            case "reps": {
                String reps = exerciseData.getString("reps");

                // A rep count of "0" or "" is treated as 1, so a weighted set still adds its
                // weight once.
                if ("0".equals(reps) || "".equals(reps))
                    reps = "1";

                exerciseRep.setText(reps);

                // Weighted rows read like "x20" plus the unit, e.g. "x20kg" when the unit is "kg".
                if ("0".equals(exerciseWeight) || "".equals(exerciseWeight))
                    exerciseUnit.setText("REPS");
                else
                    exerciseUnit.setText("x" + exerciseWeight + unit);

                // Example: reps "10" with weight "20" adds 200; reps and weight must parse as an
                // integer and a float.
                kg = Integer.parseInt(reps) * Float.parseFloat(exerciseWeight);
                break;
            }
            // Timed rows contribute no weight, so kg stays 0.
            case "time": {
                String duration = exerciseData.getString("duration");
                if ("0".equals(exerciseWeight) || "".equals(exerciseWeight)) {
                    exerciseRep.setText(duration);
                    exerciseUnit.setText("SEC");
                } else {
                    exerciseRep.setText(duration + " s");
                    exerciseUnit.setText(exerciseWeight + unit);
                }
                break;
            }
            // Any other execution type still shows the name and instruction, but with the
            // reps/unit area hidden.
            default: {
                // Unknown execution type - hide details
                exerciseInfo.setVisibility(View.GONE);
                break;
            }
        }

        exercisesLayout.addView(itemLayout);

        return kg;
    }

}
