/*
 * Wraps another PersistentStorage: preferences, the asset directory, and fileExists, lastModified
 * and getAssetInputStream go straight to it. Files in any directory other than the wrapped asset
 * directory live only in two maps, one holding bytes and one holding modification dates. Both maps
 * are keyed by the directory path followed by the file name. Bytes written through openFileOutput
 * appear in the map only when the stream is closed.
 */
package com.wellavan.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InMemoryStorageAdapter implements PersistentStorage {

    private final PersistentStorage storage;
    /**
     * Keys join the path and name with no separator: new File("cache/").getPath() is "cache", so
     * "a.txt" is stored under "cachea.txt".
     */
    private final Map<String, byte[]> files;
    /**
     * Filled on stream close with the current time, or by setLastModified; entries are never
     * removed here.
     */
    private final Map<String, Date> lastModifiedDates;

    public InMemoryStorageAdapter(PersistentStorage storage) {
        this.files = new HashMap<>();
        this.lastModifiedDates = new HashMap<>();
        this.storage = storage;
    }

    @Override
    public boolean getBoolPreference(String key, boolean defaultValue) {
        return storage.getBoolPreference(key, defaultValue);
    }

    @Override
    public float getFloatPreference(String key, float defaultValue) {
        return storage.getFloatPreference(key, defaultValue);
    }

    @Override
    public int getIntPreference(String key, int defaultValue) {
        return storage.getIntPreference(key, defaultValue);
    }

    @Override
    public String getStringPreference(String key, String defaultValue) {
        return storage.getStringPreference(key, defaultValue);
    }

    @Override
    public long getLongPreference(String key, long defaultValue) {
        return storage.getLongPreference(key, defaultValue);
    }

    @Override
    public void setBoolPreference(String key, boolean value) {
        storage.setBoolPreference(key, value);
    }

    @Override
    public void setFloatPreference(String key, float value) {
        storage.setFloatPreference(key, value);
    }

    @Override
    public void setIntPreference(String key, int value) {
        storage.setIntPreference(key, value);
    }

    @Override
    public void setStringPreference(String key, String value) {
        storage.setStringPreference(key, value);
    }

    @Override
    public void setLongPreference(String key, long value) {
        storage.setLongPreference(key, value);
    }

    @Override
    public void removePreference(String key) {
        storage.removePreference(key);
    }

    @Override
    public boolean containsPreference(String key) {
        return storage.containsPreference(key);
    }

    @Override
    public void clearCacheStorage() {
        // Cache and permanent files share one map, so only keys under the cache directory are
        // removed. Stored modification dates stay in lastModifiedDates.
        String prefix = getCacheStorageDirectory().getPath();
        Iterator<String> keys = files.keySet().iterator();
        while (keys.hasNext()) {
            if (keys.next().startsWith(prefix)) {
                keys.remove();
            }
        }
    }

    @Override
    public void clearPermanentStorage() {
        // Cache and permanent files share the files map, so this removes cache files too, while
        // their dates stay in lastModifiedDates.
        files.clear();
    }

    @Override
    public File getCacheStorageDirectory() {
        // A new File with the same relative path each call; within this class its path only serves
        // as a key prefix.
        return new File("cache/");
    }

    @Override
    public File getPermanentStorageDirectory() {
        return new File("permanent/");
    }

    @Override
    public File getAssetStorageDirectory() {
        return storage.getAssetStorageDirectory();
    }

    @Override
    public boolean fileExistsInDirectory(String filename, File directory) {
        // Only a directory equal to the wrapped storage's asset directory is routed there; any
        // other directory, including ones not returned by this class, is looked up in the maps.
        return directory.equals(getAssetStorageDirectory()) ?
                storage.fileExistsInDirectory(filename, directory) : files.containsKey(directory.getPath() + filename);
    }

    @Override
    public long lastModifiedInDirectory(String filename, File directory) {
        // A file that was never closed after writing nor dated makes get return null, and getTime
        // then throws NullPointerException.
        return directory.equals(getAssetStorageDirectory()) ?
                storage.lastModifiedInDirectory(filename, directory) : lastModifiedDates.get(directory.getPath() + filename).getTime();
    }

    @Override
    public void setLastModified(long lastModified, String filename, File directory) {
        if (directory.equals(getAssetStorageDirectory())) {
            storage.setLastModified(lastModified, filename, directory);
        } else {
            lastModifiedDates.put(directory.getPath() + filename, new Date(lastModified));
        }
    }

    @Override
    public InputStream openFileInput(String filename, File directory) throws IOException {
        // For a file never written, files.get returns null and the ByteArrayInputStream
        // constructor throws NullPointerException.
        return directory.equals(getAssetStorageDirectory()) ?
                storage.openFileInput(filename, directory) :
                new ByteArrayInputStream(files.get(directory.getPath() + filename));
    }

    @Override
    public OutputStream openFileOutput(String filename, File directory) throws IOException {
        // Bytes collect in this buffer and are published only by close, which also stamps the
        // current time. Writing the same name again replaces the earlier content whole.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        return directory.equals(getAssetStorageDirectory()) ? storage.openFileOutput(filename, directory) : new OutputStream() {
            @Override
            public void write(int oneByte) throws IOException {
                // Only the single-byte write is overridden; OutputStream's array writes loop
                // through it, so every write lands in the buffer.
                stream.write(oneByte);
            }

            @Override
            public void close() throws IOException {
                stream.close();
                files.put(directory.getPath() + filename, stream.toByteArray());
                lastModifiedDates.put(directory.getPath() + filename, new Date());
            }
        };
    }

    @Override
    public boolean fileExists(String filename) {
        return storage.fileExists(filename);
    }

    @Override
    public long lastModified(String filename) {
        return storage.lastModified(filename);
    }

    @Override
    public InputStream getAssetInputStream(String asset) {
        return storage.getAssetInputStream(asset);
    }

}
