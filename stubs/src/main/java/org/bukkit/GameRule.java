// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A world game rule and its value type. */
public final class GameRule<T> {
    private static final Map<String, GameRule<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class, true);
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick", Boolean.class, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);
    public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("spawnRadius", Integer.class, 10);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }
    public Class<T> getType() { return type; }
    /** The value a new world starts with (stand-in helper). */
    public T defaultValue() { return defaultValue; }

    public static GameRule<?> getByName(String name) {
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return "GameRule{" + name + "}";
    }
}
