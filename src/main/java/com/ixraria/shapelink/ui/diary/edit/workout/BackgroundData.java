/*
 * Holds models in a static in-memory map keyed by string, with an optional disk copy through
 * RecoveryPersister so state can be restored after the process is killed. put writes only to
 * memory, and persist then stamps the stored model with the current time and writes it to disk.
 * get checks memory first and falls back to disk. On disk reads, a stamp more than three whole
 * hours old purges the entry, while a fresher entry is copied back into memory.
 */
package com.ixraria.shapelink.ui.diary.edit.workout;

import com.ixraria.shapelink.TwiikApplication;
import com.ixraria.shapelink.logic.model.Model;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Offers background data storage which SURVIVES BACKGROUNDING of apps...
 * If all gets lost - then let's start anew!
 */
public class BackgroundData {
    /**
     * Compared against whole elapsed hours. The hours-only Period truncates, so 3h59m gives 3 and
     * is kept, while 4h gives 4 and is purged.
     */
    private static final int PERSISTED_TIME_LIMIT_HOURS = 3;
    public static final String IMAGE_NOTATION_DATA = "background_data_image_notation";
    public static final String BACKGROUND_DATA_WORKOUT = "background_data_workout";
    public static final String BACKGROUND_DATA_CARDIO = "background_data_cardio";
    public static final String BACKGROUND_DATA_SETS = "background_data_sets";
    public static final String BACKGROUND_DATA_FRIENDS = "background_challenge_friends_list";
    public static final String BACKGROUND_DATA_RESOURCES = "background_data_resources";
    public static final String MEASURE_NOTATION_DATA = "background_measure_notation";
    /**
     * Static and process-wide, so it is empty again after a process restart, which is why get
     * falls back to the disk copy.
     */
    public static Map<String, Model> data = new HashMap<String, Model>();


    /**
     * A disk hit that is still fresh is also cached in data by getPersisted, so later calls stay
     * in memory.
     */
    public static Model get(String key) {
            if (data.containsKey(key)) {
                return data.get(key);
            } else { // Try to get from disk instead
                return getPersisted(key);
            }
    }

    public static void put(String key, Model model) {
        data.put(key, model);
    }

    /**
     * Does nothing for keys absent from memory. The timestamp is written into the stored model
     * itself, and cache errors are only printed, never thrown.
     */
    public static void persist(String key) {
        try {
            RecoveryPersister persister = new RecoveryPersister(TwiikApplication.instance);
            Model model = data.get(key);
            if(model != null) {
                // remember when the model was persisted
                model.put("persistedTimeStamp", DateTime.now().toString());

                persister.saveDataToCacheAndReturnData(model, key);
            }

        } catch (CacheCreationException e) {
            e.printStackTrace();
        } catch (CacheSavingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the disk copy; any entry in data stays in place.
     */
    public static void purge(String key) {
        try {
            RecoveryPersister persister = new RecoveryPersister(TwiikApplication.instance);
            persister.removeDataFromCache(key);
        } catch (CacheCreationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is on disk, when the copy is expired, or when the persister cannot
     * be created.
     */
    public static Model getPersisted(String key) {
        Model model = null;
        try {
            RecoveryPersister persister = new RecoveryPersister(TwiikApplication.instance);
            model = persister.getModel(key);

            if(model != null) {
                // Verify that we haven't persisted this model too long ago
                DateTime persistedTimeStamp = DateTime.parse(model.getString("persistedTimeStamp"));
                Period persistedPeriod = new Period(persistedTimeStamp, DateTime.now(), PeriodType.hours());
                if (persistedPeriod.getHours() > PERSISTED_TIME_LIMIT_HOURS) {
                    purge(key);
                    model = null;
                } else {
                    // Since the model was persisted and is relevant we will load it to
                    // the non-persisted map
                    put(key, model);
                }
            }

        } catch (CacheCreationException e) {
            e.printStackTrace();
        }
        return model;
    }
}
