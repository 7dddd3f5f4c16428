package com.ixraria.shapelink.logic.service;

import android.app.Application;
import android.content.Context;

import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.reactnativebridge.NavigationUtils;
import com.ixraria.shapelink.logic.request.LoadableModelRequest;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.ModelRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A screen's access to the API: requests run in ShapeLinkService; loads pass through the
 * OfflineDataManager, which adds the saves it still keeps, and saves made without a network
 * are kept there until they are synced. A load is told again when its data got synced.
 */
public class ShapeLinkManager extends SpiceManager {
    /**
     * Set in start to the manager started last, whatever activity owns it. Stopping does not clear
     * it.
     */
    public static ShapeLinkManager latest;

    private final Application application;
    private final OfflineDataManager offlineDataManager;
    /**
     * The last request and listener for each cache key, so that synced can run it again. A later
     * load of the same key replaces the earlier one.
     */
    private final Map<String, RequestAndListen> loaded = new ConcurrentHashMap<>();
    /**
     * Keys loaded through loadOnce since the last resetLoad. loadOnceOrExecute refreshes these
     * from the network instead.
     */
    private final Set<String> loadedOnce = ConcurrentHashMap.newKeySet();
    /**
     * Kept so that start restores the choice: a manager switched off stays off after a stop and
     * start.
     */
    private boolean sync = true;

    /**
     * Load.load picks its cache rule by comparing itself with these three fields. The labels only
     * name the action for the OfflineDataManager.
     */
    private final Load cacheThenNetwork = new Load("load");
    private final Load cacheOrNetwork = new Load("loadOnce");
    private final Load network = new Load("refresh");

    public ShapeLinkManager(Application application) {
        super(ShapeLinkService.class);
        this.application = application;
        this.offlineDataManager = OfflineDataManager.getOrCreateInstance(application);
    }

    @Override
    public synchronized void start(Context context) {
        super.start(context);
        latest = this;
        // shouldStop removed the listener, so it is added back here unless sync was switched off.
        toggleSync(sync);
    }

    @Override
    public synchronized void shouldStop() {
        offlineDataManager.removeListener(this);
        super.shouldStop();
    }

    /** Whether this manager hears of synced data. */
    public void toggleSync(boolean sync) {
        this.sync = sync;
        if (sync) {
            offlineDataManager.addListener(this);
        } else {
            offlineDataManager.removeListener(this);
        }
    }

    /** From the network, never the cache; without a network, saves and deletes are kept offline. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> void execute(SpiceRequest<T> request, RequestListener<T> listener) {
        // Offline, the OfflineDataManager may keep the request, and handleExecute is then true.
        // The listener succeeds at once with the request's own model, so a kept request must be a
        // ModelRequest with a RequestListener<Model>.
        if (!new DefaultNetworkStateChecker().isNetworkAvailable(application) && offlineDataManager.handleExecute(request)) {
            ((RequestListener<Model>) listener).onRequestSuccess(((ModelRequest) request).getModel());
        } else {
            super.execute(request, listener);
        }
    }

    /** The cached answer at once, then the network's if the cached one has expired. */
    public void load(LoadableModelRequest request, RequestListener<Model> listener) {
        load(request, listener, cacheThenNetwork);
    }

    /** One answer: the cached one if it has not expired, else the network's. */
    public void loadOnce(SpiceRequest<Model> request, RequestListener<Model> listener) {
        if (request instanceof LoadableModelRequest) {
            // Marked before the load starts, so a loadOnceOrExecute that follows goes to the
            // network even while this load still runs.
            loadedOnce.add(((LoadableModelRequest) request).getKey());
            load((LoadableModelRequest) request, listener, cacheOrNetwork);
        } else {
            // Without a cache key the request goes straight to execute.
            execute(request, listener);
        }
    }

    public void loadOnce(RequestAndListen requestAndListen) {
        loadOnce(requestAndListen.request, requestAndListen.listener);
    }

    /** loadOnce the first time (since resetLoad), then from the network. */
    public void loadOnceOrExecute(RequestAndListen requestAndListen) {
        SpiceRequest<Model> request = requestAndListen.request;
        if (request instanceof LoadableModelRequest && loadedOnce.contains(((LoadableModelRequest) request).getKey())) {
            refresh(requestAndListen);
        } else {
            loadOnce(requestAndListen);
        }
    }

    /** From the network, whatever the cache holds; the answer is cached. */
    public void refresh(SpiceRequest<Model> request, RequestListener<Model> listener) {
        if (request instanceof LoadableModelRequest) {
            load((LoadableModelRequest) request, listener, network);
        } else {
            execute(request, listener);
        }
    }

    public void refresh(RequestAndListen requestAndListen) {
        refresh(requestAndListen.request, requestAndListen.listener);
    }

    public void resetLoad() {
        loadedOnce.clear();
    }

    public void removeFromCache(LoadableModelRequest request) {
        removeDataFromCache(Model.class, request.getKey());
    }

    public void clearOffline() {
        offlineDataManager.clear();
    }

    /** Called by the OfflineDataManager once the data of this request is up to date again. */
    public void synced(LoadableModelRequest request) {
        // Only a key loaded before is loaded again, with its latest listener: cache first, then
        // the network if expired.
        RequestAndListen last = loaded.get(request.getKey());
        if (last != null) {
            load((LoadableModelRequest) last.request, last.listener, cacheThenNetwork);
        }
    }

    /** Forgets the session: the stored token and user, the cached and the offline data. */
    public void logoutAndGotoLogin() {
        // Offline saves are dropped, not synced, along with the token they would be sent with.
        clearOffline();
        ShapeLinkService.getPreferences(application).edit()
                .remove("token")
                .remove("refresh_token")
                .remove("token_expires")
                .remove("user_id")
                .remove("username")
                .remove("webview_token")
                .commit();
        removeAllDataFromCache();
        loaded.clear();
        resetLoad();
        NavigationUtils.onLogout();
    }

    private void load(LoadableModelRequest request, RequestListener<Model> listener, Load action) {
        loaded.put(request.getKey(), new RequestAndListen(request, listener));
        offlineDataManager.handleLoad(request, toModelListener(listener), action);
    }

    private static ModelListener toModelListener(final RequestListener<Model> listener) {
        // A ModelListener passes as it is; any other listener is wrapped.
        if (listener instanceof ModelListener) {
            return (ModelListener) listener;
        }
        return new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {
                listener.onRequestSuccess(model);
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                listener.onRequestFailure(exception);
            }
        };
    }

    private class Load implements OfflineDataManager.LoadAction {
        private final String label;

        Load(String label) {
            this.label = label;
        }

        @Override
        public void load(LoadableModelRequest request, ModelListener listener) {
            if (this == cacheThenNetwork) {
                getFromCacheAndLoadFromNetworkIfExpired(request, request.getKey(), request.getExpire(), listener);
            } else {
                // refresh uses ALWAYS_EXPIRED, so the cache is never read, but the answer is still
                // stored under the key. loadOnce honours the request's expiry.
                execute(request, request.getKey(), this == network ? DurationInMillis.ALWAYS_EXPIRED : request.getExpire(), listener);
            }
        }

        @Override
        public String getLabel() {
            return label;
        }
    }
}
