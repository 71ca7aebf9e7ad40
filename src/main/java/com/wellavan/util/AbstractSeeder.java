/*
 * Collects named seed objects, writes them into a launch-environment map as a Base64 string of
 * Java serialization, and reads them back on the other side. Subclasses add entries through seed
 * and getSeed and supply defaults in performDefaultSeeding. serialize runs those defaults just
 * before encoding, so they fill only keys not already set. The static deserialize lets each
 * subclass's realize step recover the map by its environment key.
 */
package com.wellavan.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

abstract class AbstractSeeder {
    /**
     * Insertion order is kept so seeds are realized in the order they were added.
     */
    private final Map<String, Object> seeds = new LinkedHashMap<>();
    /**
     * True only while serialize runs the default seeding, switching seed into fill-only-missing
     * mode.
     */
    private boolean performingDefaultSeeding = false;

    private final String launchEnvironmentKey;

    AbstractSeeder(final String launchEnvironmentKey) {
        this.launchEnvironmentKey = launchEnvironmentKey;
    }

    protected void seed(final String seedKey, final Object seed) {
        // Outside default seeding a later call replaces the earlier seed; during it, existing keys
        // win, so explicit seeds override defaults.
        if (!performingDefaultSeeding || !seeds.containsKey(seedKey)) {
            seeds.put(seedKey, seed);
        }
    }

    protected <T> T getSeed(final String seedKey, final Supplier<T> creator) {
        // Creates the entry on first use and returns that same object afterwards, so callers can
        // add to it in place; the cast is unchecked, so a key holding another type fails where the
        // result is used.
        return (T) seeds.computeIfAbsent(seedKey, key -> creator.get());
    }

    protected abstract void performDefaultSeeding();

    public void serialize(final Map<String, String> launchEnvironment) {
        performingDefaultSeeding = true;
        performDefaultSeeding();
        performingDefaultSeeding = false;

        try {
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(byteOut);
            // Every seed value, and everything it references, must be serializable or writeObject
            // throws, which surfaces as IllegalStateException.
            out.writeObject(seeds);
            out.close();
            launchEnvironment.put(launchEnvironmentKey, Base64.getEncoder().encodeToString(byteOut.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> deserialize(final String launchEnvironmentKey, final Map<String, String> launchEnvironment) {
        final String serialized = launchEnvironment.get(launchEnvironmentKey);
        if (serialized == null) {
            // Null means no seeds were passed under this key, which realize treats as nothing to
            // do.
            return null;
        }

        try {
            return (LinkedHashMap<String, Object>) new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))
                    .readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
