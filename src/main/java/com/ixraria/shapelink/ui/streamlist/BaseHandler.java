package com.ixraria.shapelink.ui.streamlist;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.util.Log;

import java.util.IllegalFormatException;

/** Shows one kind of notation in a NotationItemHolder, as the item view asks. */
abstract class BaseHandler {
    final ItemView itemView;
    final Context context;
    final Resources resources;
    final LayoutInflater inflater;

    BaseHandler(Context context, ItemView itemView) {
        this.context = context;
        this.itemView = itemView;
        this.resources = context.getResources();
        this.inflater = LayoutInflater.from(context);
    }

    abstract void update(Model itemModel, NotationItemHolder holder);

    Context getContext() {
        return context;
    }

    // The formatted text, or null when the arguments don't fit the format
    String tryFormat(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            Log.exception(e);
            return null;
        }
    }
}
