/*
 * Backs the platform-independent storage service with Android facilities: a private
 * shared-preferences file for typed key/value settings, the app's cache and files directories for
 * on-disk data, and the bundled assets for read-only files. Each preference setter opens an editor
 * and commits one change, so every call is written on its own. The clear methods walk directory
 * trees and delete them, and clearAllStorage wipes preferences and the directories in one pass.
 * Asset reads report failure as null or zero rather than throwing.
 */
package com.wellavan.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellavan.ioc.Inject;
import com.wellavan.service.PersistentStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AndroidPersistentStorage implements PersistentStorage {
    /**
     * Name of the shared-preferences file; changing it points the app at a different, empty
     * preference store.
     */
    private final static String STORAGE_NAME = "elrelia";

    private final Context context;

    /**
     * Shared preference file, used to persist simple key/value pairs.
     */
    private final SharedPreferences preferences;

    @Inject
    public AndroidPersistentStorage(final Context context) {
        this.context = context;
        // Private mode keeps the preference file readable only by this app.
        this.preferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }


    @Override
    public File getCacheStorageDirectory() {
        return this.context.getCacheDir();
    }

    @Override
    public File getPermanentStorageDirectory() {
        return this.context.getFilesDir();
    }

    @Override
    public File getAssetStorageDirectory() {
        // Resolves to the same files directory as permanent storage, so clearing one also clears
        // the other.
        return this.context.getFilesDir();
    }

    @Override
    public InputStream getAssetInputStream(final String name) {
        try {
            return this.context.getAssets().open(name);

        } catch (final IOException e1) {
            // A missing or unreadable asset yields null, which fileExists relies on as its
            // "absent" signal.
            return null;
        }
    }

    @Override
    public boolean fileExists(final String fileName) {
        // Checks the bundled assets, not the writable directories, which fileExistsInDirectory
        // handles; the stream is opened only to probe and is closed straight away.
        final InputStream stream = getAssetInputStream(fileName);
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (final IOException e) {
        }
        return true;
    }


    @Override
    public long lastModified(final String fileName) {
        // Stays 0 when the property file cannot be opened, the name has no entry, or its value is
        // not a number, since every exception is swallowed below.
        long lastModified = 0;
        InputStream instream = null;
        try {
            final Properties props = new Properties();
            // Asset modification times come from one properties file mapping asset names to
            // numeric timestamps, e.g. a line "data.json=1500" makes lastModified("data.json")
            // return 1500.
            instream = this.context.getAssets().open("lastupdated.properties");
            if (instream != null) {
                props.load(instream);
                lastModified = Long.parseLong(props.getProperty(fileName));
            }
        } catch (final Exception e2) {
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (final IOException e3) {
                }
            }
        }
        return lastModified;
    }


    @Override
    public boolean fileExistsInDirectory(final String path, final File directory) {
        // The path is resolved relative to the given directory, so a path like "sub/x.dat" looks
        // inside a subdirectory.
        return new File(directory, path).exists();
    }

    @Override
    public long lastModifiedInDirectory(final String path, final File directory) {
        return new File(directory, path).lastModified();
    }

    @Override
    public void setLastModified(final long time, final String path, final File directory) {
        // The boolean result of setLastModified is not passed back to callers.
        new File(directory, path).setLastModified(time);
    }

    @Override
    public InputStream openFileInput(final String path, final File directory) throws IOException {
        return new FileInputStream(new File(directory, path));
    }
    
    @Override
    public OutputStream openFileOutput(final String path, final File directory) throws IOException {
        // Opening truncates any existing file at the path; the caller owns and must close the
        // returned stream.
        return new FileOutputStream(new File(directory, path));
    }
    
    
    @Override
    public void setBoolPreference(final String key, final boolean val) {
        // commit writes synchronously before returning; its success flag is dropped here, as in
        // the other setters.
        this.preferences.edit().putBoolean(key, val).commit();
    }

    @Override
    public void setFloatPreference(final String key, final float val) {
        this.preferences.edit().putFloat(key, val).commit();
    }

    @Override
    public void setIntPreference(final String key, final int val) {
        this.preferences.edit().putInt(key, val).commit();
    }

    @Override
    public void setStringPreference(final String key, final String val) {
        this.preferences.edit().putString(key, val).commit();
    }

    @Override
    public void removePreference(final String key) {
        this.preferences.edit().remove(key).commit();
    }

    @Override
    public boolean containsPreference(final String key) {
        return this.preferences.contains(key);
    }

    @Override
    public void clearCacheStorage() {
        final File cacheDir = getCacheStorageDirectory();
        if (cacheDir != null) {
            // Removes the cache directory itself as well as its contents.
            deleteRecursive(cacheDir);
        }
    }

    @Override
    public void clearPermanentStorage() {
        final File permanentDir = getPermanentStorageDirectory();
        if (permanentDir != null) {
            deleteRecursive(permanentDir);
        }
    }

    @Override
    public boolean getBoolPreference(final String key, final boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }

    @Override
    public float getFloatPreference(final String key, final float defaultValue) {
        return this.preferences.getFloat(key, defaultValue);
    }

    @Override
    public int getIntPreference(final String key, final int defaultValue) {
        return this.preferences.getInt(key, defaultValue);
    }

    @Override
    public String getStringPreference(final String key, final String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    @Override
    public long getLongPreference(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public void setLongPreference(String key, long val) {
        preferences.edit().putLong(key, val).commit();
    }

    public void clearPreferenceStorage() {
        // Removes every key in this preference file in a single commit.
        preferences.edit().clear().commit();
    }

    public void clearAllStorage() {
        // Preferences go first, then each directory tree; an exception in one step stops the steps
        // after it.
        clearPreferenceStorage();
        clearCacheStorage();
        clearPermanentStorage();
        clearAssetStorage();
    }
    

    private void clearAssetStorage() {
        final File assetDir = getAssetStorageDirectory();
        if (assetDir != null) {
            deleteRecursive(assetDir);
        }
    }
    
    /**
     * Depth-first: children are deleted before their parent because File.delete only removes empty
     * directories, and the starting file or directory is deleted last.
     */
    private void deleteRecursive(final File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (final File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

}
