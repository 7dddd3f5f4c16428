/*
 * Stores each Model as a Java-serialized file in the folder given to the RoboSpice file persister,
 * so a cached answer reads back as the same Model object graph. Reading and writing both wrap any
 * failure in RoboSpice's cache exceptions, so callers see a cache loading or saving error rather
 * than an I/O or class-cast exception.
 */
package com.ixraria.shapelink.logic.service;

import android.app.Application;

import com.ixraria.shapelink.logic.model.Model;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;
import com.octo.android.robospice.persistence.keysanitation.DefaultKeySanitizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps Models in files of a folder, one per cache key; sanitized keys may hold any character. */
public class ModelPersister extends InFileObjectPersister<Model> {

    public ModelPersister(boolean sanitizeKeys, Application application, File cacheFolder) throws CacheCreationException {
        super(application, Model.class, cacheFolder);
        // Without a sanitizer the cache key goes into the file name unchanged.
        if (sanitizeKeys) {
            setKeySanitizer(new DefaultKeySanitizer());
        }
    }

    @Override
    protected Model readCacheDataFromFile(File file) throws CacheLoadingException {
        // try-with-resources closes the stream even when reading or the cast fails.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Model) in.readObject();
        } catch (Exception e) {
            throw new CacheLoadingException(e);
        }
    }

    @Override
    public Model saveDataToCacheAndReturnData(Model data, Object cacheKey) throws CacheSavingException {
        // getCacheFile maps the key, sanitized if a sanitizer was set, to a file in this folder;
        // writeObject needs the Model and everything it holds to be Serializable, and the object
        // passed in is returned, not a copy read back.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getCacheFile(cacheKey)))) {
            out.writeObject(data);
            return data;
        } catch (Exception e) {
            throw new CacheSavingException(e);
        }
    }
}
