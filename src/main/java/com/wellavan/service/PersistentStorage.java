/*
 * Declares one storage abstraction with three file areas and a typed key/value preference store.
 * Some file calls take a bare file name, and others take a path together with a File directory,
 * which the three directory getters can supply. Each preference getter takes a caller's default
 * value, and the two clear calls act on the cache and permanent areas.
 */
package com.wellavan.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Key/value preferences plus cache, permanent and asset file storage.
 */
public interface PersistentStorage {

    File getCacheStorageDirectory();

    File getPermanentStorageDirectory();

    File getAssetStorageDirectory();

    InputStream getAssetInputStream(String name);

    boolean fileExists(String fileName);

    long lastModified(String fileName);

    boolean fileExistsInDirectory(String path, File directory);

    long lastModifiedInDirectory(String path, File directory);

    /**
     * The time comes first here, before the path and directory.
     */
    void setLastModified(long time, String path, File directory);

    /**
     * Both stream calls can throw IOException, and the caller closes the stream it receives.
     */
    InputStream openFileInput(String path, File directory) throws IOException;

    OutputStream openFileOutput(String path, File directory) throws IOException;

    void setBoolPreference(String key, boolean val);

    void setFloatPreference(String key, float val);

    void setIntPreference(String key, int val);

    void setLongPreference(String key, long val);

    void setStringPreference(String key, String val);

    boolean getBoolPreference(String key, boolean defaultValue);

    float getFloatPreference(String key, float defaultValue);

    int getIntPreference(String key, int defaultValue);

    long getLongPreference(String key, long defaultValue);

    String getStringPreference(String key, String defaultValue);

    void removePreference(String key);

    boolean containsPreference(String key);

    void clearCacheStorage();

    void clearPermanentStorage();
}
