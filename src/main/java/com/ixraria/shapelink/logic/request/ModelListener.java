/*
 * Narrows RoboSpice's RequestListener to requests that answer a Model.
 */
package com.ixraria.shapelink.logic.request;

import com.ixraria.shapelink.logic.model.Model;
import com.octo.android.robospice.request.listener.RequestListener;

public interface ModelListener extends RequestListener<Model> {
}
