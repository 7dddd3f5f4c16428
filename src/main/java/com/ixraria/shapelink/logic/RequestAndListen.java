package com.ixraria.shapelink.logic;

import com.ixraria.shapelink.logic.model.Model;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

/** A request with its listener, so that a screen can run it again on refresh or paging. */
public class RequestAndListen {

    public final SpiceRequest<Model> request;
    public final RequestListener<Model> listener;

    public RequestAndListen(SpiceRequest<Model> request, RequestListener<Model> listener) {
        this.request = request;
        this.listener = listener;
    }
}
