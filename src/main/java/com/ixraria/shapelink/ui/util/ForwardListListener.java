/*
 * Adapts a listener of whole response models to a list listener: the subclass picks the list out
 * of the result, and successes and failures pass straight on.
 */
package com.ixraria.shapelink.ui.util;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

/**
 * Hands the list that a response holds on to a list listener.
 */
public abstract class ForwardListListener implements ModelListener {

    private final RequestListener<List<Model>> target;

    public ForwardListListener(RequestListener<List<Model>> target) {
        this.target = target;
    }

    protected abstract List<Model> getList(Model result);

    @Override
    public void onRequestSuccess(Model result) {
        // Whatever getList returns, null included, reaches the target as is.
        target.onRequestSuccess(getList(result));
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        target.onRequestFailure(e);
    }
}
