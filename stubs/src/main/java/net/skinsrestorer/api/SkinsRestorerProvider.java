// SkinsRestorer stand-in (not the real plug-in): the static entry to its API, set while the plug-in is enabled.
package net.skinsrestorer.api;

public final class SkinsRestorerProvider {
    private static volatile SkinsRestorer api;

    private SkinsRestorerProvider() {
    }

    public static SkinsRestorer get() {
        SkinsRestorer current = api;
        if (current == null) throw new IllegalStateException("SkinsRestorer is not enabled");
        return current;
    }

    static void set(SkinsRestorer value) {
        api = value;
    }
}
