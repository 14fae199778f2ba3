/*
 * Merges a new version's default locale values into an admin's values, moving to the new default
 * only where the admin still holds the previous default. upgradeUnedited walks the defaults map,
 * recurses into sections where all three maps hold a map, and writes into the admin map in place.
 * previousResource only builds the path under which a previous-version baseline is looked up.
 */
package com.renlaza.speawaysdk.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pure merge logic for upgrading locale files between versions, free of
 * third-party dependencies.
 */
public final class LocaleUpgrade {

    private LocaleUpgrade() {
        // Throwing instead of leaving the body empty stops even a reflective call from creating an
        // instance.
        throw new AssertionError("LocaleUpgrade is a static utility");
    }

    /**
     * Resource path of one previous-version baseline file.
     */
    public static @NotNull String previousResource(@NotNull String version, @NotNull String file) {
        return "locale-previous/" + version + "/" + file;
    }

    /**
     * Roll-over merge: follow the new defaults for every key the admin never
     * edited.
     *
     * <p>For a key whose admin value still equals the previous default, the
     * <em>new</em> default replaces it; edited keys are kept as-is. Without a
     * baseline nothing is overridden.
     *
     * @param admin mutable current admin values; nested maps are updated in place.
     * @param defaults current defaults.
     * @param previous previous-version defaults, or {@code null} when unknown.
     * @return how many admin keys were followed to the new default.
     */
    public static int upgradeUnedited(@NotNull Map<String, Object> admin,
                                      @NotNull Map<String, Object> defaults,
                                      @Nullable Map<String, Object> previous) {
        // Without a baseline, edited and unedited values cannot be told apart, so a null or empty
        // map changes nothing and reports zero.
        if (previous == null || previous.isEmpty()) {
            return 0;
        }
        int replaced = 0;
        // Only keys present in the new defaults are visited, so admin keys the new version dropped
        // are kept, and new keys missing from admin are not added here.
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            String key = entry.getKey();
            Object newValue = entry.getValue();
            Object oldValue = previous.get(key);
            Object adminValue = admin.get(key);
            if (oldValue == null || adminValue == null) {
                // Key missing from the baseline or from the admin values: leave it alone
                continue;
            }
            // A section is entered only when admin and previous also hold maps at that key;
            // otherwise it is skipped whole, so a key that changed between scalar and section
            // keeps the admin value.
            if (newValue instanceof Map<?, ?> newSection) {
                if (adminValue instanceof Map<?, ?> adminSection
                        && oldValue instanceof Map<?, ?> oldSection) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> adminMap = (Map<String, Object>) adminSection;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> newMap = (Map<String, Object>) newSection;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> oldMap = (Map<String, Object>) oldSection;
                    replaced += upgradeUnedited(adminMap, newMap, oldMap);
                }
                continue;
            }
            // Example: previous "Hello", admin "Hello", new "Hi" stores "Hi" and counts one; admin
            // "Hey" is kept; if new equals previous, nothing changes or counts.
            if (!Objects.equals(newValue, oldValue) && Objects.equals(adminValue, oldValue)) {
                admin.put(key, copy(newValue));
                replaced++;
            }
        }
        return replaced;
    }

    private static Object copy(Object value) {
        // A list is copied shallowly so the admin map does not share the list object with the
        // defaults; other values are stored as they are.
        return value instanceof List<?> list ? new ArrayList<>(list) : value;
    }
}
