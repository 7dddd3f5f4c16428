package com.ixraria.shapelink.logic.request;

import com.octo.android.robospice.persistence.DurationInMillis;

/**
 * A request whose answer is cached: its cache key follows its path, and its answer is
 * served from the cache for `expire` milliseconds (-1: always from the network).
 */
public abstract class LoadableModelRequest extends ModelRequest {
    private final String notationType;
    private final String id;
    private long expire = DurationInMillis.ONE_MINUTE;

    protected LoadableModelRequest(String method, String path, String notationType, String id) {
        super(method, path, null);
        this.notationType = notationType;
        this.id = id;
    }

    public String getKey() {
        return getPath().replaceAll("[^A-Za-z0-9]+", "_");
    }

    public String getId() {
        return id;
    }

    public String getNotationType() {
        return notationType;
    }

    public long getExpire() {
        return expire;
    }

    public LoadableModelRequest setExpire(long expire) {
        this.expire = expire;
        return this;
    }
}
