/*
 * Lets a launcher prepare persistent-storage contents before the app starts, then applies them
 * inside the app. On the launching side, the preference setters collect typed values into one map
 * seed, subclasses add other seeds as objects to be written to files, and serialize packs
 * everything into the launch environment. On the app side, realize decodes that map and writes
 * each preference through PersistentStorage by its runtime type. Each other seed is written as a
 * serialized object file in permanent storage.
 */
package com.wellavan.util;

import com.wellavan.ioc.Container;
import com.wellavan.service.PersistentStorage;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PersistentStorageSeeder extends AbstractSeeder {
    private static final String PERSISTENT_STORAGE_SEEDER_ENV_KEY = "PERSISTENT_STORAGE_SEEDER_ENV_KEY";
    /**
     * Seed key reserved for the preference map; realize treats any other seed key as a file name.
     */
    private static final String PREFERENCES_SEED_KEY = "PREFERENCES_SEED_KEY";

    protected PersistentStorageSeeder() {
        super(PERSISTENT_STORAGE_SEEDER_ENV_KEY);
    }

    public void setBoolPreference(final String key, final boolean val) {
        // putIfAbsent keeps the first value given for a key, e.g. setIntPreference("n", 1) then
        // setIntPreference("n", 2) seeds 1; the map is reached through getSeed, so it is created
        // on first use regardless of default seeding.
        getSeed(PREFERENCES_SEED_KEY, LinkedHashMap::new)
                .putIfAbsent(key, val);
    }

    public void setFloatPreference(final String key, final float val) {
        getSeed(PREFERENCES_SEED_KEY, LinkedHashMap::new )
                .putIfAbsent(key, val);
    }

    public void setIntPreference(final String key, final int val) {
        getSeed(PREFERENCES_SEED_KEY, LinkedHashMap::new )
                .putIfAbsent(key, val);
    }

    public void setStringPreference(final String key, final String val) {
        getSeed(PREFERENCES_SEED_KEY, LinkedHashMap::new )
                .putIfAbsent(key, val);
    }

    public void setLongPreference(final String key, final long val) {
        getSeed(PREFERENCES_SEED_KEY, LinkedHashMap::new )
                .putIfAbsent(key, val);
    }

    public static void realize(final Map<String, String> launchEnvironment) {
        final Map<String, Object> launchEnv = deserialize(PERSISTENT_STORAGE_SEEDER_ENV_KEY, launchEnvironment);
        if (launchEnv == null) {
            return;
        }

        final PersistentStorage storage = Container.obtain(PersistentStorage.class);
        for (final Map.Entry<String, Object> entry : launchEnv.entrySet()) {
            try {
                if (entry.getKey().equals(PREFERENCES_SEED_KEY)) {
                    // The cast is unchecked and relies on the preference seed being the map built
                    // by the setters above.
                    for (final Map.Entry<String, Object> pref : ((Map<String, Object>)entry.getValue()).entrySet()) {
                        System.out.println("Seeding preference " + pref.getKey());
                        // Values arrive boxed after deserialization, so the runtime type picks the
                        // setter; a type no branch handles, such as Double, throws
                        // IllegalArgumentException naming the value.
                        if (pref.getValue() instanceof Boolean) {
                            storage.setBoolPreference(pref.getKey(), (Boolean)pref.getValue());
                        } else if (pref.getValue() instanceof Long) {
                            storage.setLongPreference(pref.getKey(), (Long) pref.getValue());
                        } else if (pref.getValue() instanceof Integer) {
                            storage.setIntPreference(pref.getKey(), (Integer) pref.getValue());
                        } else if (pref.getValue() instanceof Float) {
                            storage.setFloatPreference(pref.getKey(), (Float) pref.getValue());
                        } else if (pref.getValue() instanceof String) {
                            storage.setStringPreference(pref.getKey(), (String) pref.getValue());
                        } else {
                            throw new IllegalArgumentException(pref.getValue().toString());
                        }
                    }

                } else {
                    System.out.println("Seeding file " + entry.getKey());
                    // The key is URL-encoded into a single file name, e.g. "user/profile" becomes
                    // "user%2Fprofile", so it never creates subdirectories.
                    final ObjectOutputStream stream = new ObjectOutputStream(storage.openFileOutput(
                            URLEncoder.encode(entry.getKey()), storage.getPermanentStorageDirectory()
                    ));
                    // The file holds the object in Java serialization, so readers need
                    // ObjectInputStream and matching classes.
                    stream.writeObject(entry.getValue());
                    stream.close();
                }

            } catch (final IOException e) {
                // Any write failure aborts the remaining seeding.
                throw new IllegalStateException(e);
            }
        }
    }
}
