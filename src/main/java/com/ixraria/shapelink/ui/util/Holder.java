package com.ixraria.shapelink.ui.util;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

// The views of a list item, looked up once and kept as the item view's tag (see Utilities.hold).
public class Holder {
    public View root;
    private final SparseArray<View> views;

    public Holder(View root, int capacity) {
        this.root = root;
        this.views = new SparseArray<View>(capacity);
    }

    public void put(int id, View view) {
        views.put(id, view);
    }

    public TextView getText(int id) {
        return (TextView) views.get(id);
    }

    public ImageView getImage(int id) {
        return (ImageView) views.get(id);
    }

    public void loadImage(int id, String url) {
        Picasso.with(root.getContext()).load(url).into(getImage(id));
    }
}
