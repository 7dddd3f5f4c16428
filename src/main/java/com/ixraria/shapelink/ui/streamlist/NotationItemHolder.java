/*
 * Looks up every view a notation item may contain once, in the constructor, so handlers such as
 * ValueHandler can fill an item without searching its view tree again. The same holder class
 * serves both item layouts, and fields for views a layout lacks stay null; ValueHandler checks
 * image for null before using it. updateTitle is the only behaviour here: it chooses between the
 * notation's own title and a fallback.
 */
package com.ixraria.shapelink.ui.streamlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;

import me.twiik.twiikapp.R;

/**
 * The views of a notation item (notation_details_item or notation_stream_item), kept as its tag.
 * A view the layout doesn't hold is null.
 */
public class NotationItemHolder {
    public final TextView titleText;
    public final TextView commentText;
    public final TextView dateTextView;
    public final TextView postedText;
    public final ImageView image;
    public final View userHeader;
    public final ImageView profileImage;
    public final TextView profileUserName;
    public final TextView workoutType;
    public final View plannedIndicator;
    public final View plannedLayout;
    public final TextView plannedText;
    public final View performButton;
    public final View notPerformedButton;
    public final LinearLayout strengthExerciseLayout;
    public final ViewGroup extraDetailsLayout;
    public final ViewGroup summaryLayout;
    public final View mapLayout;
    public final ImageView mapImageView;
    public final View share;
    public final View share_facebook;
    public final View commentsAndPepps;
    public final TextView noOfComments;
    public final TextView noOfPepps;

    /**
     * Each cast assumes that an id, when present, names a view of that type; a view of another
     * type under the same id throws ClassCastException here.
     */
    public NotationItemHolder(View root) {
        titleText = (TextView) root.findViewById(R.id.titleText);
        commentText = (TextView) root.findViewById(R.id.commentText);
        dateTextView = (TextView) root.findViewById(R.id.dateTextView);
        postedText = (TextView) root.findViewById(R.id.postedText);
        image = (ImageView) root.findViewById(R.id.image);
        userHeader = root.findViewById(R.id.userHeader);
        profileImage = (ImageView) root.findViewById(R.id.profileImage);
        profileUserName = (TextView) root.findViewById(R.id.profileUserName);
        workoutType = (TextView) root.findViewById(R.id.workoutType);
        plannedIndicator = root.findViewById(R.id.plannedIndicator);
        plannedLayout = root.findViewById(R.id.plannedLayout);
        plannedText = (TextView) root.findViewById(R.id.plannedText);
        performButton = root.findViewById(R.id.performButton);
        notPerformedButton = root.findViewById(R.id.notPerformedButton);
        strengthExerciseLayout = (LinearLayout) root.findViewById(R.id.strengthExerciseLayout);
        extraDetailsLayout = (ViewGroup) root.findViewById(R.id.extraDetailsLayout);
        summaryLayout = (ViewGroup) root.findViewById(R.id.summaryLayout);
        mapLayout = root.findViewById(R.id.mapLayout);
        mapImageView = (ImageView) root.findViewById(R.id.mapImageView);
        share = root.findViewById(R.id.share);
        share_facebook = root.findViewById(R.id.share_facebook);
        commentsAndPepps = root.findViewById(R.id.commentsAndPepps);
        noOfComments = (TextView) root.findViewById(R.id.no_of_comments);
        noOfPepps = (TextView) root.findViewById(R.id.no_of_pepps);
    }

    // The notation's own title, or the given one when it has none
    public void updateTitle(Model item, String title) {
        // An empty title counts as none, so a notation titled "" also shows the fallback, which
        // ValueHandler gives as the notation_type. titleText must exist in the layout, as it is
        // used without a null check.
        String own = item.getString("title");
        titleText.setText(own == null || own.isEmpty() ? title : own);
    }
}
