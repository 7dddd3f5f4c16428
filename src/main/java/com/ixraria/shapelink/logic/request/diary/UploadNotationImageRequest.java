package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.request.account.UploadProfilePictureRequest;

/** Uploads a JPEG for an image notation: answers the image as the notation's "images" hold it ("large_url"). */
public class UploadNotationImageRequest extends UploadProfilePictureRequest {

    public UploadNotationImageRequest(byte[] jpeg) {
        super("diary/images", jpeg);
    }
}
