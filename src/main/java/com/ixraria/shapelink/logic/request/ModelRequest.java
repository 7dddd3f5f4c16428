/*
 * Sends one HTTP call to the API base URL plus a path, and turns the answer into a Model or a
 * failure. Subclasses only pick the method, the path and an optional body through the constructor.
 * The call itself runs in loadDataFromNetwork when the spice service executes the request.
 */
package com.ixraria.shapelink.logic.request;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.ModelConverter;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A call to the API: the model (if any) goes as the JSON body, with the OAuth token that
 * ApiUtils stored; the JSON answer comes back as a Model, an error answer as a SpiceException.
 */
public abstract class ModelRequest extends SpiceRequest<Model> {
    private final String method;
    private final String path;
    private final Model model;

    protected ModelRequest(String method, String path, Model model) {
        super(Model.class);
        this.method = method;
        this.path = path;
        this.model = model;
        // With no retry policy, a failed call is not run again and reaches the listener after one
        // try.
        setRetryPolicy(null);
    }

    public Model getModel() {
        return model;
    }

    protected String getPath() {
        return path;
    }

    @Override
    public Model loadDataFromNetwork() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ShapeLinkService.getApiUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // The token comes from the "token" preference; if it is absent, the header reads "Bearer
        // null".
        connection.setRequestProperty("Authorization", "Bearer " + ShapeLinkService.getPreferences().getString("token", null));
        // Requests built with a null model, such as GETs and DELETEs, send no body and no
        // Content-Type.
        if (model != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(model).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status below 400 counts as success, including redirects.
        boolean ok = connection.getResponseCode() < 400;
        InputStream stream = ok ? connection.getInputStream() : connection.getErrorStream();
        // The stream can be null when the answer has no body, so the body becomes "" instead.
        String body = stream == null ? "" : IOUtils.toString(stream, StandardCharsets.UTF_8);
        // A success body must parse as a JSON object. An error body is parsed only if it starts
        // with "{", so a 404 HTML page gives an empty object, and the message falls back to the
        // HTTP status text, such as "Not Found".
        JSONObject answer = ok || body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        if (!ok) {
            throw new SpiceException(answer.optString("error", connection.getResponseMessage()));
        }
        return ModelConverter.fromJson(answer);
    }
}
