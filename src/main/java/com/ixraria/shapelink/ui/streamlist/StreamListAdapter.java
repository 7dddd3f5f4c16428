/*
 * Binds activity-stream items to list rows and handles liking ("pepping") from those rows. Each
 * item is a Model whose "type" string picks a view type and a row layout, filled from its "object"
 * and "user" submodels. Workout entries go to the inherited handleNotationType; the other known
 * types fill their own layouts through Utilities.hold. Rows that carry a pepp button then pass
 * through handlePeppButton and setupPeppButton. A click sends a ToggleStreamPeppRequest through
 * the ShapeLinkManager and, on success, updates the item's "object" model in place and redraws the
 * list.
 */
package com.ixraria.shapelink.ui.streamlist;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.friends.ToggleStreamPeppRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.Holder;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.twiik.twiikapp.R;

public class StreamListAdapter extends NotationListAdapter {
    private final LayoutInflater inflater;
    private Activity activity;
    private ShapeLinkManager shapeLinkManager;

    /**
     * The loop fills typeMap with each supported type's array index, so "workout" maps to 0 and
     * "_other" to 11, giving twelve view types.
     */
    public StreamListAdapter(Activity context, ShapeLinkManager shapeLinkManager, boolean updatable) {
        super(context, ItemView.Stream, updatable);
        activity = context;
        this.shapeLinkManager = shapeLinkManager;
        inflater = context.getLayoutInflater();
        for (int i = 0; i < supportedTypes.length; i++) {
            typeMap.put(supportedTypes[i], i);
        }
    }

    /**
     * The order of this array fixes the view-type numbers, so reordering it changes which recycled
     * rows a type is offered.
     */
    static String[] supportedTypes = new String[] {
            "workout",
            "join_goal",
            "join_textgoal",
            "join_challenge",
            "goal_achieved",
            "friend",
            "image",
            "create_challenge",
            "create_goal",
            "create_textgoal",
            "textgoal_achieved",
            "_other"
    };

    Map<String, Integer> typeMap = new HashMap<String, Integer>();

    /**
     * Only exact, case-sensitive matches pass. "_other" is in the list, so an item whose type is
     * literally "_other" is also accepted.
     */
    public static boolean canHandle(Model item) {
        final String t = item.getString("type");
        for (int i = 0; i < supportedTypes.length; i++) {
            if (t.equals(supportedTypes[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return typeMap.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Model item = getItem(position);
        final String type = item.getString("type");

        final Integer viewType = typeMap.get(type);
        // Types missing from typeMap share the "_other" slot. An item of type "comment" gets view
        // type 11, the same as any other unknown type.
        return viewType == null ? typeMap.get("_other") : viewType;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Model item = getItem(position);
        final String type = item.getString("type");
        Model notation = item.getModel("object");
        Model user = item.getModel("user");
        View view;
        Holder holder;

        // Each branch returns its own view. Types no branch handles, "_other" among them, fall
        // through to the plain TextView at the end.
        if(type.equals("workout")) {
            // Copies the stream entry's user and timestamp fields into the workout model so the
            // inherited notation renderer can draw it as a stream row.
            notation.put("notation_type", "workout");
            notation.put("user_image", user.getString("image"));
            notation.put("username", user.getString("username"));
            notation.put("created_at", item.getString("created_at"));
            view = handleNotationType(notation, convertView, parent, R.layout.notation_stream_item);
            handlePeppButton(item, notation, view);
            return view;
        } else if (type.equals("join_textgoal")
                || type.equals("join_challenge")
                || type.equals("join_goal")
                || type.equals("goal_achieved")
                || type.equals("create_challenge")
                || type.equals("create_goal")
                || type.equals("create_textgoal")
                || type.equals("textgoal_achieved")) {

            // Holder is built from convertView when it can be reused, so every field shared by
            // these types is set again below to avoid showing stale data.
            holder = Utilities.hold(convertView, R.layout.stream_item_challenge, parent, inflater, R.id.icon, R.id.username, R.id.no_of_comments, R.id.no_of_pepps, R.id.peppButton, R.id.title, R.id.title2, R.id.description,R.id.postedText, R.id.avatar);

            holder.getText(R.id.username).setText(user.getString("username"));
            holder.getText(R.id.title2).setText(Html.fromHtml("<b>" + notation.getString("title") + "</b>"));
            holder.getText(R.id.description).setText(notation.getString("description"));
            holder.loadImage(R.id.avatar, user.getString("image"));

            Utilities.timeAgo(getContext(), holder.getText(R.id.postedText), item.getString("created_at"));
            holder.loadImage(R.id.icon, notation.getString("badge"));
            holder.getText(R.id.no_of_comments).setText(notation.getString("comment_count"));
            holder.getText(R.id.no_of_pepps).setText(notation.getString("pepp_count"));

            // Only the achieved and create types set the title here; join types leave the title as
            // the layout or recycled row has it.
            if (type.equals("goal_achieved") || type.equals("textgoal_achieved"))
                holder.getText(R.id.title).setText(R.string.Goal_achieved);
            if (type.equals("create_challenge"))
                holder.getText(R.id.title).setText(R.string.Created_Challenge);
            if (type.equals("create_goal") || type.equals("create_textgoal"))
                holder.getText(R.id.title).setText(R.string.Created_Challenge);


            view = holder.root;
            handlePeppButton(item, notation, view);
            return view;

        } else if (type.equals("friend")) {
            Holder h = Utilities.hold(convertView, R.layout.stream_item_friend, parent, inflater, R.id.text);
            // Both usernames are wrapped in <b> tags and Html.fromHtml renders them bold around
            // the localized phrase; friend rows get no pepp button.
            final String text = String.format("<b>%s</b> %s <b>%s</b>", user.getString("username"), getContext().getString(R.string._became_friends_with_), notation.getString("username"));
            h.getText(R.id.text).setText(Html.fromHtml(text));
            return h.root;
        } else if (type.equals("image")) {
            holder = Utilities.hold(convertView, R.layout.stream_item_image, parent, inflater, R.id.username, R.id.imageView, R.id.no_of_comments, R.id.no_of_pepps, R.id.postedText, R.id.description, R.id.avatar);
            
            holder.getText(R.id.username).setText(user.getString("username"));
            holder.getText(R.id.description).setText(notation.getString("description"));
            holder.loadImage(R.id.avatar, user.getString("image"));

            List<Model> image = notation.getModelList("images");

            // Only the first image's "large_url" is shown; with an empty list the image view is
            // GONE, so it takes no space in the row.
            if (image.size() > 0) {
                holder.getImage(R.id.imageView).setVisibility(View.VISIBLE);
                holder.loadImage(R.id.imageView, image.get(0).getString("large_url"));
            } else {
                holder.getImage(R.id.imageView).setVisibility(View.GONE);
            }

            Utilities.timeAgo(getContext(), holder.getText(R.id.postedText), item.getString("created_at"));
            holder.getText(R.id.no_of_comments).setText(notation.getString("comment_count"));
            holder.getText(R.id.no_of_pepps).setText(notation.getString("pepp_count"));



            view = holder.root;
            handlePeppButton(item, notation, view);
            return view;
        }

        // A new TextView showing the raw type string is created on every call, and convertView is
        // not reused here.
        TextView textView = new TextView(getContext());
        textView.setText(type);
        return textView;
    }

    /**
     * Draws the button's liked state, hides the button on the viewer's own posts, then attaches
     * the click handler.
     */
    private void handlePeppButton(final Model item, final Model workout, final View view) {

        ImageView peppB;
        peppB = (ImageView) view.findViewById(R.id.peppButton);
        // A missing "pepped" flag counts as not liked.
        final boolean pepped = workout.getBoolean("pepped", false);

        if (peppB != null) {
            Utilities.setPeppButton(activity, pepped, peppB);
        }


        // Own posts cannot be pepped; if the owner can't be determined the button stays hidden too
        boolean blocked = true;
        try {
            // Compares the global "user_id" with the post owner's "id". A NullPointerException
            // from missing data is logged and leaves blocked true.
            blocked = ShapeLinkService.getGlobal("user_id").equals(item.getModel("user").getString("id"));
        } catch (NullPointerException ignored) { Log.exception(ignored); }

        if (peppB != null) {
            peppB.setVisibility(blocked ? View.GONE : View.VISIBLE);
        }

        // The click handler is attached even when the button is hidden.
        setupPeppButton(item, workout, view);
    }

    private void setupPeppButton(final Model item, final Model workout, View view) {
        view.findViewById(R.id.peppButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When Utilities.toastOffline returns true the click is dropped, and neither the
                // icon nor the model changes.
                if (Utilities.toastOffline(getContext(), R.string.You_need_to_be_online_to_like_or_unlike)) {
                    return;
                }
                ImageView imageView;

                    imageView = (ImageView) view;
                    final Drawable originalImage = imageView.getDrawable();
                    // The pressed heart is shown at once, before the server answers. The earlier
                    // drawable is kept so a failure can put it back.
                    imageView.setImageResource(R.drawable.heart_pressed);

                // The request asks for the opposite of the stored state, read as a string. If
                // "pepped" is unset or anything but "true", the click likes the item.
                final boolean finalPepp = !"true".equals(workout.getString("pepped"));
                // The count is captured at click time. With pepp_count 4 and pepped false, success
                // stores 5 and true; with pepped true, success stores 3 and false.
                final int peppedBefore = workout.getInt("pepp_count", 0);

                shapeLinkManager.execute(new ToggleStreamPeppRequest(item.getString("id"), finalPepp), new ToastingModelListener(activity) {
                    @Override
                    public void onSuccess(Model model) {
                        workout.put("pepp_count", peppedBefore + (finalPepp ? 1 : -1));
                        workout.put("pepped", finalPepp);
                        // Redrawing rebinds the row from the updated model, so
                        // Utilities.setPeppButton draws the final heart state and the new count.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        super.onRequestFailure(e);
                        // Runs after the inherited failure handling and puts back the icon saved
                        // before the click; the model keeps its old count and flag.
                        imageView.setImageDrawable(originalImage);
                    }
                });

            }
        });
    }
}
