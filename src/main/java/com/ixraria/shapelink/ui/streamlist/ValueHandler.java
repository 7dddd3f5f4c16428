/*
 * Fills a notation item with its title, a text value and, where the layout has an image view, the
 * notation's first image.
 */
package com.ixraria.shapelink.ui.streamlist;

import android.content.Context;
import android.view.View;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.List;

/** Any notation but a workout (weight, steps, image, measure, nutrition...): its title and its main value. */
class ValueHandler extends BaseHandler {

    ValueHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model itemModel, NotationItemHolder holder) {
        holder.updateTitle(itemModel, itemModel.getString("notation_type"));
        String value = itemModel.getString("value", itemModel.getString("description"));
        if (itemModel.containsKey("measures")) {
            StringBuilder measures = new StringBuilder();
            for (Model measure : itemModel.getModelList("measures")) {
                measures.append(measure.getString("measure")).append(' ').append(measure.getString("value")).append('\n');
            }
            // Measures replace the value entirely; each becomes one "name value" line and trim
            // drops the last newline, so measures waist 80 and hip 95 give "waist 80\nhip 95".
            value = measures.toString().trim();
        }
        holder.commentText.setText(value);

        List<Model> images = itemModel.containsKey("images") ? itemModel.getModelList("images") : null;
        // Only the first image is shown, and only if it has a large_url; otherwise the image
        // view's visibility is left as it was.
        if (holder.image != null && images != null && !images.isEmpty() && images.get(0).getString("large_url") != null) {
            Utilities.instance().niceLoad(getContext(), images.get(0).getString("large_url")).into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        }
    }
}
