/*
 * Runs the RoboSpice service that executes requests and also serves as the app's holder of session
 * preferences and the API address. onCreate publishes the running service in a static field, so
 * the static helpers can use it as their Context; when no service exists they fall back to the
 * application object. The cache manager has a single persister, a ModelPersister under the app's
 * cache folder, so every cached answer is a serialized Model. refresh ignores cached data by
 * treating it as expired, then stores the fresh answer under the request's key.
 */
package com.ixraria.shapelink.logic.service;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixraria.shapelink.TwiikApplication;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.LoadableModelRequest;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import me.twiik.twiikapp.R;

/**
 * Runs the API requests of every ShapeLinkManager, keeps their answers in a file cache, and
 * holds the session: the "api" preferences (token, user_id, username...) and the API's address.
 */
public class ShapeLinkService extends SpiceService {
    public static ShapeLinkService instance;

    @Override
    public void onCreate() {
        // Set before the superclass starts, so the static helpers use the service's context from
        // this point on.
        instance = this;
        super.onCreate();
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        return createCM(application);
    }

    /**
     * Static and independent of any service instance, so it needs only an Application; the false
     * flag leaves keys unsanitized, so request keys become file names unchanged.
     */
    public static CacheManager createCM(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new ModelPersister(false, application, new File(application.getCacheDir(), "api-data")));
        return cacheManager;
    }

    @Override
    public NetworkStateChecker getNetworkStateChecker() {
        return super.getNetworkStateChecker();
    }

    /** The API's base URL: the system property "api_base_url" if set, else the string resource. */
    public static String getApiUrl() {
        return System.getProperty("api_base_url", TwiikApplication.instance.getString(R.string.api_base_url));
    }

    public static SharedPreferences getPreferences() {
        // Prefers the service, then the application; returns null when neither has been created
        // yet.
        Context context = instance != null ? instance : TwiikApplication.instance;
        return context == null ? null : getPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the "api" file private to this app; both overloads read and write the
        // same file.
        return context.getSharedPreferences("api", Context.MODE_PRIVATE);
    }

    public static String getGlobal(String key) {
        // Returns null for a key that was never stored, for example "user_id" before setLoggedIn
        // has run.
        return getPreferences().getString(key, null);
    }

    public static void setLoggedIn(Model user) {
        // commit writes synchronously, so the id and username are stored by the time this returns;
        // both are kept as strings.
        getPreferences().edit()
                .putString("user_id", user.getString("id"))
                .putString("username", user.getString("username"))
                .commit();
    }

    /** Loads from the network, whatever the cache holds, and caches the answer. */
    public void refresh(LoadableModelRequest request, ModelListener listener) {
        Set<RequestListener<?>> listeners = new HashSet<>();
        listeners.add(listener);
        // ALWAYS_EXPIRED makes any cached copy count as stale, so the request goes to the network,
        // and its answer is saved under request.getKey() for later loads that accept the cache.
        addRequest(new CachedSpiceRequest<>(request, request.getKey(), DurationInMillis.ALWAYS_EXPIRED), listeners);
    }
}
