/*
 * Stores models as serialized files in a "recovery" folder under the app's files directory rather
 * than its cache directory, so the system does not clear them as cache.
 */
package com.ixraria.shapelink.ui.diary.edit.workout;

import android.app.Application;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.service.ModelPersister;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;

import java.io.File;

/** Keeps BackgroundData's models in files, so that they survive the app being killed. */
public class RecoveryPersister extends ModelPersister {

    public RecoveryPersister(Application application) throws CacheCreationException {
        super(false, application, new File(application.getFilesDir(), "recovery"));
    }

    public Model getModel(String key) {
        try {
            // ALWAYS_RETURNED accepts a stored file of any age, and a loading failure returns null
            // instead of throwing.
            return loadDataFromCache(key, DurationInMillis.ALWAYS_RETURNED);
        } catch (CacheLoadingException e) {
            return null;
        }
    }
}
