/*
 * Sends raw JPEG bytes as the body of a POST to the API URL plus the request's path, using
 * HttpURLConnection directly with a bearer token from stored preferences, and turns the JSON
 * answer into a Model. Subclasses reuse it for other upload paths through the protected
 * constructor.
 */
package com.ixraria.shapelink.logic.request.account;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.ModelConverter;
import com.ixraria.shapelink.logic.request.ModelRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Uploads a JPEG as the signed-in user's picture; the body is the image itself: "user". */
public class UploadProfilePictureRequest extends ModelRequest {
    private final byte[] jpeg;

    public UploadProfilePictureRequest(byte[] jpeg) {
        this("users/me/image", jpeg);
    }

    /** Uploads the JPEG to that path instead. */
    protected UploadProfilePictureRequest(String path, byte[] jpeg) {
        // The parent gets no body because loadDataFromNetwork writes jpeg itself.
        super("POST", path, null);
        this.jpeg = jpeg;
    }

    @Override
    public Model loadDataFromNetwork() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ShapeLinkService.getApiUrl() + getPath()).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + ShapeLinkService.getPreferences().getString("token", null));
        connection.setRequestProperty("Content-Type", "image/jpeg");
        connection.setDoOutput(true);
        // The stream is closed before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(jpeg);
        }
        // Any 4xx or 5xx status fails the request with the server's status text; no error body is
        // parsed.
        if (connection.getResponseCode() >= 400) {
            throw new SpiceException(connection.getResponseMessage());
        }
        // The answer is read as UTF-8 and must be a JSON object, else JSONException.
        return ModelConverter.fromJson(new JSONObject(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8)));
    }
}
