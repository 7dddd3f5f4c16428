/*
 * Keeps diary notation saves and deletes in a per-user offline cache while they cannot reach the
 * server, replays them on a background thread, and merges pending items into later network
 * results. handleExecute takes over save and delete requests, marks the model with the OFFLINE and
 * SYNC keys, stores it under the key of the matching get request and wakes the thread through
 * moreToSync. run calls syncAll while the network checker reports a connection, and otherwise
 * blocks in waitForMoreToSync until new work or a connectivity broadcast (onReceive) sets
 * pendingSync. syncAll sends each pending item, stores the server id as REAL_ID and tells the
 * registered ShapeLinkManager listeners through syncToAll. handleLoad wraps listeners of get
 * requests so cached offline items overlay or replace network results.
 */
package com.ixraria.shapelink.logic.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Stopwatch;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.LoadableModelRequest;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.ModelRequest;
import com.ixraria.shapelink.logic.request.diary.DeleteNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetDayRequest;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRequest;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.shapelink.logic.request.diary.SaveNotationRequest;
import com.ixraria.shapelink.logic.request.diary.SaveWorkoutRequest;
import com.ixraria.shapelink.logic.transform.ModelTransformers;
import com.ixraria.shapelink.ui.util.Log;
import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import roboguice.util.temp.Strings;

public class OfflineDataManager extends BroadcastReceiver implements Runnable {
    /**
     * Model key that holds the error message of a failed sync; getNextToSync skips any entry that
     * has it.
     */
    public static String FAILED = "_failed_";
    /**
     * Used both as the prefix of ids made on the device and as a marker key set to "true" on
     * offline-stored models.
     */
    public static String OFFLINE = "offline";
    /**
     * Set on a device-created item once the server has accepted it, holding the server id so later
     * lookups by the offline id can be redirected.
     */
    public static String REAL_ID = "_real_id_";
    /**
     * Names the pending operation, "SaveNotation" or "DeleteNotation"; an entry is waiting to be
     * sent only while this key is present.
     */
    public static String SYNC = "_sync";

    /**
     * Singleton filled by getOrCreateInstance.
     */
    public static OfflineDataManager instance;
    /**
     * Key into which getNextToSync writes the cache key an entry was read from, so syncAll can
     * write it back or remove it under the same key.
     */
    public static String OFFLINE_KEY = "_offline_key";

    /**
     * Caller-supplied step that handleLoad uses to run the request, after it has possibly swapped
     * the request or wrapped the listener.
     */
    public interface LoadAction {
        void load(LoadableModelRequest request, ModelListener listener);
        String getLabel();
    }

    /**
     * Parses day strings from getDay cache keys and from the min_date parameter of day requests.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    private Application application;

    /**
     * run keeps looping only while this field still refers to its own thread, so clearing it in
     * stop ends the loop.
     */
    private volatile Thread runningThread;
    /**
     * Name of the model key that carries an item's id from before the sync into refreshData.
     */
    private String offlineId = "offlineId";

    /**
     * Set by run when there is no network; while it is true, moreToSync does not wake the thread,
     * so queued work waits for a connectivity broadcast.
     */
    volatile boolean waitingForNetwork = false;
    /**
     * Guarded by this object's monitor; set by moreToSync and networkIsBack, and consumed by
     * waitForMoreToSync.
     */
    private boolean pendingSync = false;
    /**
     * Used as a concurrent set of listeners; the value stored by addListener is always true.
     */
    private Map<ShapeLinkManager, Boolean> listeners = new ConcurrentHashMap<ShapeLinkManager, Boolean>();

    /**
     * Rebuilt by getOfflineCacheManager whenever the logged-in username changes;
     * onlineCacheManager holds network responses and is patched in place when injuries sync.
     */
    private CacheManager offlineCacheManager;
    private final CacheManager onlineCacheManager;
    private final NetworkStateChecker networkStateChecker;

    /**
     * Registers for connectivity broadcasts and starts the sync thread at once, so building the
     * object is enough to begin syncing.
     */
    private OfflineDataManager(Application application, CacheManager cacheManager, NetworkStateChecker networkStateChecker) {
        this.application = application;
        this.networkStateChecker = networkStateChecker;
        this.onlineCacheManager = cacheManager;
        application.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        start();
    }


    /**
     * Returns null when no user cache exists, the key is missing, or loading fails; the expiry of
     * 0L asks RoboSpice to return the entry whatever its age.
     */
    private Model getData(String key) {
        try {
            CacheManager cm = getOfflineCacheManager();
            if (cm != null) {
                return cm.loadDataFromCache(Model.class, key, 0L);
            }
        } catch (CacheLoadingException | CacheCreationException e) {
            // treated as missing data
        }
        return null;
    }

    /**
     * Does nothing when no user is logged in, so saves made then are not kept.
     */
    private void putData(String key, Model item) throws CacheCreationException, CacheSavingException {
        Log.out("OFFLINE ADDED: " + key);
        CacheManager cm = getOfflineCacheManager();
        if (cm != null) {
            cm.saveDataToCacheAndReturnData(item, key);
        }
    }

    /**
     * Wipes every entry in the current user's offline cache, including items that have not been
     * sent yet.
     */
    public void clear() {
        CacheManager cm = getOfflineCacheManager();
        if (cm != null) {
            try {
                cm.removeAllDataFromCache();
            } catch (NullPointerException e) {
                Log.exception(e);
            }
        }
    }

    /**
     * Scans all cache keys on each call and returns the first entry that still has SYNC and no
     * FAILED; each sync outcome removes SYNC, adds FAILED or deletes the entry, so the next scan
     * moves on.
     */
    private Model getNextToSync() {
        CacheManager cm = getOfflineCacheManager();
        if (cm != null) {
            for (Object cacheKey : cm.getAllCacheKeys(Model.class)) {
                String key = cacheKey.toString();
                Model data = getData(key);
                if (data != null && data.containsKey(SYNC) && !data.containsKey(FAILED)) {
                    data.putIfEmpty(OFFLINE_KEY, key);
                    return data;
                }
            }
        }
        return null;
    }

    private void removeData(String key) {
        Log.out("OFFLINE REMOVED:" + key);
        CacheManager cm = getOfflineCacheManager();
        if (cm != null) {
            cm.removeDataFromCache(Model.class, key);
        }
    }

    
    /**
     * Drains the queue one entry at a time, rereading the cache each pass, so entries added during
     * a pass are picked up before it returns.
     */
    private void syncAll() throws Exception {
        Model item;

        while ((item = getNextToSync()) != null) {
            if (item.containsKey(FAILED)) {
                continue;
            }

            String key = item.getString(OFFLINE_KEY);
            String id = item.getString("id");
            try {
                // Ids made on the device were never seen by the server, so they are stripped and
                // the save creates a new notation there.
                boolean local = id != null && id.startsWith(OFFLINE);
                if (local) {
                    item.remove("id");
                }

                String sync = item.getString(SYNC);

                Model newItem;
                if (sync.equals("SaveNotation")) {
                    ModelRequest request;
                    if (!"workout".equals(item.getString("notation_type"))) {
                        request = new SaveNotationRequest(item);
                    } else {
                        request = new SaveWorkoutRequest(item);
                    }

                    // After the server accepts the save, the stored entry keeps its original id,
                    // gains a received time that handleLoad compares with the sent time of network
                    // data, and loses SYNC so it is not sent again.
                    newItem = request.loadDataFromNetwork();
                    item.put("received", System.currentTimeMillis());
                    String newId = newItem.getString("id");
                    item.put("id", id);
                    // Device-created items get REAL_ID and WAS_SYNC so lookups by the offline id
                    // can be redirected and day views keep showing them.
                    if (local) {
                        item.put(REAL_ID, newId);
                        item.put("WAS_SYNC", sync);
                    }
                    item.remove(SYNC);
                    putData(key, item);

                    // The in-memory copy then switches to the server id and carries the old id
                    // under offlineId, so refreshData can notify listeners for both.
                    String type = item.getString("notation_type");
                    item.put("id", newId);
                    item.put(offlineId, id);
                    // Injuries are fetched again from the server before the refresh, which uses
                    // that response in place of the local copy.
                    if (type.equals("injury")) {
                        item = new GetNotationRequest(type, item.getString("id")).loadDataFromNetwork();
                    }
                    refreshData(item, false);
                } else if (sync.equals("DeleteNotation")) {
                    if (!local) {
                        new DeleteNotationRequest(item).loadDataFromNetwork();
                        item.put("received", System.currentTimeMillis());
                        putData(key, item);

                    }
                    removeData(item.getString(OFFLINE_KEY));
                    refreshData(item, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String error = e.getMessage();
                // A timeout leaves the entry unchanged, still marked with SYNC, so the next scan
                // returns it and it is tried again.
                if (e instanceof SocketTimeoutException) {
                    //sync failed so will retry
                    continue;
                }

                if (error == null) {
                    error = "Error";
                }
                // Any other error marks the entry FAILED with its message, or "Error" when there
                // is none, and restores the original id, so it stays visible but is never sent
                // again.
                item.put(FAILED, error);
                item.put("id", id);

                // A message such as "Incorrect notation_id param" means the server no longer has
                // the notation, so the entry is dropped and treated as deleted.
                if (e.getMessage() != null && e.getMessage().matches("Incorrect .*id.* param")) {
                    //remove this notation from the offline datastore as it has been deleted
                    removeData(key);
                    refreshData(item, true);
                } else {
                    putData(key, item);
                }

                // Listeners are told to reload the day and the item so the failed or removed state
                // shows up.
                String date = item.getString("date");
                syncToAll(new GetDayRequest(date));

                String type = item.getString("notation_type");
                if (S.is("workout", type)) {
                    id = item.getString("id");
                    syncToAll(new GetWorkoutRequest(id));
                } else {
                    id = item.getString("id");
                    syncToAll(new GetNotationRequest(type, id));
                }
            }
        }
    }

    /**
     * Reruns the get request through ShapeLinkService and notifies listeners only when it
     * succeeds; failures are only logged.
     */
    private void refreshData(final LoadableModelRequest loadableModelRequest) {
        this.refresh(loadableModelRequest, new ModelListener() {
            @Override
            public void onRequestSuccess(Model item) {
                syncToAll(loadableModelRequest);
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                Log.exception(exception);
            }
        });
    }

    /**
     * Hands the request to every registered manager so each can reload whatever it shows for that
     * request.
     */
    private void syncToAll(LoadableModelRequest getRequest) {
        for (ShapeLinkManager manager : listeners.keySet()) {
            manager.synced(getRequest);
        }
    }

    /**
     * For saves, reloads the item under its new id and notifies views bound to the offline id;
     * injuries span a date range, so each cached day they cover is patched, while other types
     * reload their day, plus the route for a workout with track_changed.
     */
    public void refreshData(Model item, boolean isDelete) {
        String type = item.getString("notation_type");
        String id = item.getString("id");
        String originalId = item.getString(offlineId);
        if (id != null && !isDelete) {
            LoadableModelRequest getRequest = new GetNotationRequest(type, id);
            if (type.equals("workout")) {
                getRequest = new GetWorkoutRequest(id);
            }
            refreshData(getRequest);
        }

        if (originalId != null && originalId.startsWith(OFFLINE) && !isDelete) {
            LoadableModelRequest originalRequest = new GetNotationRequest(type, originalId);
            if (type.equals("workout")) {
                originalRequest = new GetWorkoutRequest(originalId);
            }
            syncToAll(originalRequest);
        }

        if (type.equals("injury")) {
            for (Object cacheKey : onlineCacheManager.getAllCacheKeys(Model.class)) {
                String key = cacheKey.toString();
                if (key.contains("getDay")) {
                    try {
                        // The last ten characters of the key, with underscores turned into dashes,
                        // are read as a yyyy-MM-dd day for the formatter.
                        String workoutDate = key.substring(key.length() - 10).replace("_", "-");
                        DateTime workout = dateTimeFormatter.parseDateTime(workoutDate);
                        if (isCorrectDate(workoutDate, workout, item, type)) {
                            Model cachedData = onlineCacheManager.loadDataFromCache(Model.class, key, 0L);
                            // The offline markers are removed before the item goes into the cached
                            // day, so the patched day looks like server data.
                            item.remove(OFFLINE);
                            item.remove(SYNC);
                            replaceOrAdd(cachedData, item, !isDelete);
                            onlineCacheManager.saveDataToCacheAndReturnData(cachedData, key);

                            workoutDate = cachedData.getString("date");
                            syncToAll(new GetDayRequest(workoutDate));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            String workoutDate = item.getString("date");
            if (workoutDate != null) {
                refreshData(new GetDayRequest(workoutDate));
                if (type.equals("workout") && item.containsKey("track_changed")) {
                    id = item.getString("id");
                    refreshData(new GetWorkoutRouteRequest(id));
                }
            }
        }
    }

    /**
     * Moving the day one second each way makes both bounds inclusive: a day equal to start gives
     * start plus one second, which is after start.
     */
    private boolean between(DateTime day, DateTime start, DateTime end) {
        DateTime day_start = day.plusSeconds(1);
        DateTime day_end = day.minusSeconds(1);
        return day_start.isAfter(start) && day_end.isBefore(end);
    }

    /**
     * Delegates to ShapeLinkService.instance, so it needs the service to be running.
     */
    public void refresh(LoadableModelRequest request, ModelListener listener) {
        ShapeLinkService.instance.refresh(request, listener);
    }

    /**
     * Returns true when the request was taken into the offline store, and false for image saves,
     * other request types, or a SpiceException while storing.
     */
    public <T> boolean handleExecute(SpiceRequest<T> request) {
        try {
            Model model;
            if (request instanceof SaveNotationRequest || request instanceof SaveWorkoutRequest) {
                model = ((ModelRequest)request).getModel();
                String type = model.getString("notation_type");

                if (type.equals("image")) {
                    //don't offline image uploads
                    return false;
                }

                // Gives a new item an id of OFFLINE followed by a random non-negative long;
                // putIfEmpty keeps an existing id, so edits reuse the same cache key.
                model.putIfEmpty("id", OFFLINE + ((long)(Math.random() * Long.MAX_VALUE)));

                if (!type.equals("workout")) {
                    model = ModelTransformers.instance.getOfflineForType(type).transform(model);
                }

                String id = model.getString("id");
                // The entry is stored under the key of the matching get request, which is where
                // handleLoad looks it up.
                LoadableModelRequest getRequest = new GetNotationRequest(type, id);
                if (type.equals("workout")) {
                    getRequest = new GetWorkoutRequest(id);
                    // Duration is the sum of the activity durations, with missing values counted
                    // as 0; for example activities of 30 and 45 give 75.
                    List<Model> activities = model.getModelList("cardiogym_activities");
                    if (activities.size() > 0) {
                        //calculate duration
                        int duration = 0;
                        for (Model item : activities) {
                            duration += item.getInt("duration", 0);
                        }
                        model.put("duration", duration);
                        // Icon ids are defaults for the type, set only when the model has none.
                        model.putIfEmpty("icon_id", 101);
                    }
                } else if (type.equals("weight")) {
                    model.putIfEmpty("icon_id", 81);
                } else if (type.equals("steps")) {
                    model.putIfEmpty("icon_id", 131);
                } else if (type.equals("feeling")) {
                    model.putIfEmpty("icon_id", 188);
                } else if (type.equals("pulse")) {
                    model.putIfEmpty("icon_id", 85);
                } else if (type.equals("measure")) {
                    model.putIfEmpty("icon_id", 80);
                } else if (type.equals("injury")) {
                    if (model.is("type", "injury")) {
                        model.putIfEmpty("icon_id", 185);
                    } else if (model.is("type", "rest")) {
                        model.putIfEmpty("icon_id", 186);
                    } else if (model.is("type", "sick")) {
                        model.putIfEmpty("icon_id", 187);
                    }
                }
                model.put(OFFLINE, "true");
                model.put(SYNC, "SaveNotation");

                this.putData(getRequest.getKey(), model);
                moreToSync();
                return true;
            } else if (request instanceof DeleteNotationRequest) {
                model = ((DeleteNotationRequest)request).getModel();
                String id = model.getString("id");
                String type = model.getString("notation_type");
                String key = new GetNotationRequest(type, id).getKey();
                if ("workout".equals(type)) {
                    key = new GetWorkoutRequest(id).getKey();
                }

                Model temp = getData(key);
                if (temp != null) {
                    String realId = temp.getString(REAL_ID);
                    if (realId != null) {
                        key = new GetNotationRequest(type, realId).getKey();
                        id = realId;
                    }
                }

                // A delete of an item that never reached the server only drops its cache entry;
                // otherwise the delete marker replaces any pending save under that key and wakes
                // the thread.
                boolean local = id != null && id.startsWith(OFFLINE);
                model = ModelTransformers.instance.getForType("delete", true).transform(model);
                model.put(OFFLINE, "true");
                model.put(SYNC, "DeleteNotation");

                if (local) {
                    removeData(key);
                } else {
                    putData(key, model);
                    moreToSync();
                }
                return true;
            }
        } catch (SpiceException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * May swap the request or wrap the listener, then runs the request through action, except for
     * offline ids that are answered straight from the cache.
     */
    public void handleLoad(LoadableModelRequest request, ModelListener realListener, LoadAction action) {
        Stopwatch.createStarted();

        if (request instanceof GetNotationRequest || request instanceof GetWorkoutRequest) {
            Model model = getData(request.getKey());
            String id = request.getId();
            if (id != null) {
                // For an offline id, a missing entry fails, an unsent entry is served from the
                // cache without the network, and a synced one is loaded by its server id.
                if (id.startsWith(OFFLINE)) {
                    if (model == null) {
                        realListener.onRequestFailure(new CacheLoadingException("Offline data no longer available"));
                        return;
                    } else {
                        String realId = model.getString(REAL_ID);
                        if (realId == null) {
                            realListener.onRequestSuccess(model);
                            return;
                        } else {
                            request = new GetNotationRequest(request.getNotationType(), realId);
                        }
                    }
                } else if (model != null) {
                    final LoadableModelRequest finalLoadable = request;
                    final ModelListener innerListener = realListener;
                    realListener = new ModelListener() {
                        @Override
                        public void onRequestSuccess(Model item) {
                            Model currentItem = getData(finalLoadable.getKey());
                            if (currentItem != null) {
                                //item comes back from network request
                                //the offline item is stale if it was received before the network item was sent
                                boolean receivedMoreRecently = currentItem.containsKey("received") && (currentItem.getLong("received") < item.getLong("sent"));
                                if (!receivedMoreRecently) {
                                    //serve the offline data, updated with the counters from the network
                                    currentItem.put("comment_count", item.get("comment_count"));
                                    currentItem.put("pepp_count", item.get("pepp_count"));
                                    currentItem.put("comments", item.get("comments"));
                                    item = currentItem;
                                }
                            }
                            innerListener.onRequestSuccess(item);
                        }

                        @Override
                        public void onRequestFailure(SpiceException exception) {
                            innerListener.onRequestFailure(exception);
                        }
                    };
                }
            }
        } else if (request instanceof GetDayRequest) {
            // Merges cached workout-diary entries for the requested day into the live day data
            // before passing it on.
            final GetDayRequest getDayRequest = (GetDayRequest) request;
            final ModelListener innerListener = realListener;
            realListener = new ModelListener() {
                public boolean gotData = false;
                public boolean addedOfflineData = false;

                @Override
                public void onRequestSuccess(Model liveData) {
                    gotData = true;
                    String workoutDate = getDayRequest.getRequest().getString("min_date");
                    DateTime workoutDateTime = dateTimeFormatter.parseDateTime(workoutDate);
                    try {
                        Model offline;
                        for (Object cacheKey : getOfflineCacheManager().getAllCacheKeys(Model.class)) {
                            String key = cacheKey.toString();
                            if (key.contains("v2_workout")) {
                                offline = getData(key);
                                if (offline == null) {
                                    continue;
                                }
                                // Falls back to WAS_SYNC so synced device-created items still
                                // show; entries with neither key no longer need the offline store
                                // and are removed.
                                String sync = offline.getString(SYNC, offline.getString("WAS_SYNC"));
                                if (sync != null) {
                                    boolean correct = isCorrectDate(workoutDate, workoutDateTime, offline, offline.getString("notation_type"));
                                    if (correct) {
                                        // Stale entries are removed; the rest are added to or
                                        // replaced in the day, while delete markers take the
                                        // matching notation out.
                                        if (offline.containsKey("received") && offline.getLong("received") < liveData.getLong("sent")) {
                                            //offline data is stale - remove it
                                            removeData(key);
                                        } else {
                                            //we can add this data
                                            offline.putIfEmpty("created_at", new DateTime().toString(ISODateTimeFormat.dateTimeNoMillis()));
                                            replaceOrAdd(liveData, offline, !sync.equals("DeleteNotation"));
                                            addedOfflineData = true;
                                        }
                                    }
                                } else {
                                    //need to remove from offline store
                                    removeData(key);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.exception(e);
                    }

                    // A fake day with nothing merged into it is turned back into a failure, so
                    // callers never see an empty made-up day.
                    if (liveData.getBoolean("fake_cache", false) && !addedOfflineData) {
                        innerListener.onRequestFailure(new SpiceException("No data available"));
                    } else {
                        innerListener.onRequestSuccess(liveData);
                    }
                }

                @Override
                public void onRequestFailure(SpiceException exception) {
                    // On the first failure, the listener feeds itself an empty day with sent 1, so
                    // any offline entry whose received time is 1 or more passes the staleness
                    // check and can still be shown; gotData stops this from happening twice.
                    if (!gotData) {
                        Model fakeData = new Model();
                        fakeData.put("received",2);
                        fakeData.put("sent", 1);
                        fakeData.put("fake_cache", true);
                        onRequestSuccess(fakeData);
                    } else {
                        innerListener.onRequestFailure(exception);
                    }
                }
            };
        }
        // Forwards each result to the listener chosen above, wrapped or not.
        final ModelListener finalModelListener = realListener;
        action.load(request, new ModelListener() {
            @Override
            public void onRequestSuccess(Model item) {
                finalModelListener.onRequestSuccess(item);
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                finalModelListener.onRequestFailure(exception);
            }
        });
    }

    /**
     * Injuries match when the day falls within their start and end dates; other types need an
     * exact match of the date string.
     */
    private boolean isCorrectDate(String workoutDate, DateTime workoutDateTime, Model offline, String notation_type) {
        boolean correct;
        if (notation_type.equals("injury")) {
            DateTime start = offline.getDateWithCache("start_date");
            DateTime end = offline.getDateWithCache("end_date");
            correct = between(workoutDateTime, start, end);
        } else {
            correct = workoutDate.equals(offline.getString("date"));
        }
        return correct;
    }

    /**
     * Edits the list returned by getModelList in place, stopping at the first notation whose id
     * matches newItem's REAL_ID or its own id; for ids a, b, c and a newItem with id b, b is
     * removed and newItem is inserted at index 1. When nothing matches, idx ends at the list size,
     * so the add appends.
     */
    private boolean replaceOrAdd(Model workoutDayModel, Model newItem, boolean addIfMissing) {
        List<Model> notations = workoutDayModel.getModelList("diarynotations");
        Iterator<Model> iterator = notations.iterator();
        int idx = 0;
        boolean removed = false;
        boolean realOnline = false;
        while (iterator.hasNext()) {
            Model workout = iterator.next();
            if (Strings.equals(workout.getString("id"), newItem.getString(REAL_ID))) {
                realOnline = true;
                break;
            } else if (Strings.equals(workout.getString("id"), newItem.getString("id"))) {
                removed = true;
                iterator.remove();
                break;
            }
            idx++;
        }

        if (addIfMissing) {
            if (realOnline) {
                return true;
            }
            //replaces the removed item, or appends it
            notations.add(idx, newItem);
            return false;
        }

        //removing, so returns false only if the item was removed
        return !removed;
    }

    public void onDestroy() {
        stop();
    }

    /**
     * Clearing the field and then signalling lets a waiting run loop wake, see that it no longer
     * owns the field, and exit.
     */
    public void stop() {
        if (runningThread != null) {
            runningThread = null;
            moreToSync();
        }
    }

    /**
     * Starts a thread only when none is recorded, so repeated calls do not start extra sync
     * threads.
     */
    public void start() {
        if (runningThread == null) {
            runningThread = new Thread(this);
            runningThread.start();
        }
    }

    public boolean isRunning() {
        return runningThread != null;
    }

    /**
     * Each pass syncs or marks that it is waiting for the network, then blocks until signalled;
     * after an exception it sleeps one second and goes round again without blocking.
     */
    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        while (thisThread == runningThread) {
            try {
                if (networkStateChecker.isNetworkAvailable(application)) {
                    syncAll();
                } else {
                    waitingForNetwork = true;
                }
                waitForMoreToSync();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public void addListener(ShapeLinkManager manager) {
        listeners.put(manager, true);
    }

    public void removeListener(ShapeLinkManager manager) {
        listeners.remove(manager);
    }

    /**
     * Does nothing while waiting for the network; the connectivity broadcast then sets pendingSync
     * through networkIsBack.
     */
    private void moreToSync() {
        if (!waitingForNetwork) {
            synchronized(this) {
                pendingSync = true;
                notifyAll();
            }
        }
    }

    /**
     * Wakes the thread even when nothing is queued, so run checks the network again.
     */
    private void networkIsBack() {
        waitingForNetwork = false;
        synchronized(this) {
            pendingSync = true;
            notifyAll();
        }
    }

    /**
     * Waits in a loop so spurious wakeups are ignored, and consumes the flag, so one signal covers
     * all work queued before the next pass.
     */
    private void waitForMoreToSync() throws InterruptedException {
        synchronized(this) {
            while (!pendingSync) {
                wait();
            }
            pendingSync = false;
        }
    }

    /**
     * Any connectivity change, even a lost connection, triggers a new pass, and run then checks
     * the network itself.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        networkIsBack();
    }

    private String currentUser = null;

    /**
     * Returns null when the service is not running or no username is stored; otherwise it builds a
     * new file-backed manager the first time the username differs from the last one and reuses it
     * after that.
     */
    public CacheManager getOfflineCacheManager() {
        if (ShapeLinkService.instance == null) {
            return null;
        }
        String newUser = ShapeLinkService.getPreferences().getString("username", null);
        if (newUser != null) {
            if (!newUser.equals(currentUser)) {
                //new user logged in
                currentUser = newUser;
                offlineCacheManager = new CacheManager();
                try {
                    ModelPersister persister = createModelPersister("offline-data-");
                    offlineCacheManager.addPersister(persister);
                } catch (CacheCreationException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            offlineCacheManager = null;
        }
        return offlineCacheManager;
    }

    /**
     * The file lives in the app cache directory and is named with the prefix plus the username,
     * each non-word character replaced by an underscore; for example "jo.e" gives
     * "offline-data-jo_e".
     */
    private ModelPersister createModelPersister(String prefix) throws CacheCreationException {
        File cacheFile = new File(application.getCacheDir(), prefix
                + currentUser.replaceAll("[^\\w]", "_"));
        return new ModelPersister(true, application, cacheFile);
    }

    /**
     * The first call builds the online CacheManager and the instance; later calls return that
     * instance and ignore the app argument.
     */
    public static OfflineDataManager getOrCreateInstance(Application app) {
        try {
            if (instance == null) {
                CacheManager cacheManager = ShapeLinkService.createCM(app);
                instance = new OfflineDataManager(app, cacheManager, new DefaultNetworkStateChecker());
            }
            return instance;
        } catch (CacheCreationException e) {
            throw new RuntimeException(e);
        }
    }
}
