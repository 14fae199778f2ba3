/*
 * Tracks island task progress. Definitions are registered per game mode and indexed by game mode
 * and task type, so a gameplay trigger scans only the tasks of its own type. Listener events feed
 * track, which finds the island the player stands on and is a member of, then calls add for each
 * matching definition. Progress is loaded lazily per island into the loaded map, with one shared
 * fetch per island kept in loading. add and submit change counters in memory and mark the island
 * dirty, and complete fires the event, the reward and member notices once a goal is reached. flush
 * later writes every dirty island in one transaction, and forget drops an island's cached state.
 */
package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.event.IslandTaskCompleteEvent;
import com.renlaza.speawaysdk.island.api.task.TaskCompletion;
import com.renlaza.speawaysdk.island.api.task.TaskDefinition;
import com.renlaza.speawaysdk.island.api.task.TaskProgress;
import com.renlaza.speawaysdk.island.api.task.TaskRegistry;
import com.renlaza.speawaysdk.island.api.task.TaskType;
import com.renlaza.speawaysdk.island.internal.model.IslandData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Görev sistemi. Tetikleyiciler görevlerin indeksi (gameMode -&gt; tip -&gt; liste) üzerinden eşlenir,
 * böylece her blok kırılışında/varlık ölümünde tüm görevler taranmaz. Adanın ilerlemesi bellekte
 * tutulur, isabetler bellekten sayılır ve toptan kaydedilir.
 */
public final class TaskOps implements TaskRegistry {

    private final IslandEngine engine;

    /**
     * Definitions keyed by id in registration order; every method that reads or changes this map
     * is synchronized on the instance.
     */
    private final Map<String, TaskDefinition> definitions = new LinkedHashMap<>();
    /**
     * Lookup by game mode, then task type. It is replaced wholesale and never edited after
     * publishing, so the volatile write lets tasksOf and track read it without taking the lock.
     */
    private volatile Map<String, Map<TaskType, List<TaskDefinition>>> index = Map.of();

    /**
     * Live progress per island, keyed by task id. load hands out this same map instance, and add
     * and complete write into it directly.
     */
    private final Map<UUID, Map<String, TaskProgress>> loaded = new ConcurrentHashMap<>();
    /**
     * Pending fetch per island, so concurrent load calls share one database query instead of
     * issuing several.
     */
    private final Map<UUID, CompletableFuture<Map<String, TaskProgress>>> loading = new ConcurrentHashMap<>();
    /**
     * Islands whose progress changed since the last flush.
     */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    TaskOps(@NotNull IslandEngine engine) {
        this.engine = engine;
    }

    // ---- kayıt ----

    @Override
    public synchronized void register(@NotNull TaskDefinition definition) {
        // The game-mode check runs before anything is stored, so a definition that fails it never
        // enters the map.
        engine.requireMode(definition.gameModeId());
        // Duplicate ids are rejected rather than replaced; call unregister first to swap a
        // definition.
        if (definitions.containsKey(definition.id())) {
            throw new IllegalStateException("Task already registered: " + definition.id());
        }
        definitions.put(definition.id(), definition);
        rebuildIndex();
    }

    @Override
    public synchronized void unregister(@NotNull String id) {
        // The index is rebuilt only when a definition was actually removed.
        if (definitions.remove(id) != null) {
            rebuildIndex();
        }
    }

    synchronized void unregisterGameMode(@NotNull String gameModeId) {
        // Progress entries for the removed ids stay in the loaded maps; only the definitions and
        // the index change.
        definitions.values().removeIf(d -> d.gameModeId().equals(gameModeId));
        rebuildIndex();
    }

    @Override
    @NotNull
    public synchronized Optional<TaskDefinition> definition(@NotNull String id) {
        return Optional.ofNullable(definitions.get(id));
    }

    @Override
    @NotNull
    public synchronized List<TaskDefinition> definitions(@NotNull String gameModeId) {
        // Builds a new list on every call, in registration order, so the caller may modify it
        // freely.
        List<TaskDefinition> list = new ArrayList<>();
        for (TaskDefinition d : definitions.values()) {
            if (d.gameModeId().equals(gameModeId)) {
                list.add(d);
            }
        }
        return list;
    }

    /**
     * Builds a complete new map and publishes it in a single assignment. For example, two
     * BREAK_BLOCK tasks a and b plus a FISH task c in mode "sky" give {sky: {BREAK_BLOCK: [a, b],
     * FISH: [c]}}.
     */
    private void rebuildIndex() {
        Map<String, Map<TaskType, List<TaskDefinition>>> fresh = new HashMap<>();
        for (TaskDefinition d : definitions.values()) {
            fresh.computeIfAbsent(d.gameModeId(), m -> new EnumMap<>(TaskType.class))
                    .computeIfAbsent(d.type(), t -> new ArrayList<>())
                    .add(d);
        }
        index = fresh;
    }

    private List<TaskDefinition> tasksOf(String gameModeId, TaskType type) {
        // An unknown mode or type yields an empty list, so callers never need a null check.
        return index.getOrDefault(gameModeId, Map.of()).getOrDefault(type, List.of());
    }

    // ---- ilerleme ----

    @Override
    @NotNull
    public CompletableFuture<Map<String, TaskProgress>> progress(@NotNull UUID islandId) {
        Map<String, TaskProgress> cached = loaded.get(islandId);
        if (cached != null) {
            // Returns a copy so the caller neither sees later changes nor can alter the live map.
            return CompletableFuture.completedFuture(Map.copyOf(cached));
        }
        // Islands hosted here are loaded into memory and stay there; any other island is read
        // straight from the database and is never added to loaded.
        if (engine.cache.isHosted(islandId)) {
            return load(islandId).thenApply(Map::copyOf);
        }
        return engine.db.async(c -> engine.repository.taskProgress(c, islandId));
    }

    /**
     * Unlike progress, this returns the live map itself, which callers then mutate.
     */
    private CompletableFuture<Map<String, TaskProgress>> load(UUID islandId) {
        Map<String, TaskProgress> cached = loaded.get(islandId);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        // The merge runs asynchronously: a read that is already done would otherwise run it inside
        // computeIfAbsent, where loading.remove must not be called.
        return loading.computeIfAbsent(islandId, id ->
                engine.db.async(c -> engine.repository.taskProgress(c, id)).whenCompleteAsync((fetched, error) -> {
                    // A failed read is dropped too, so the next load asks the database again.
                    if (error != null) {
                        loading.remove(id);
                    }
                }).thenApplyAsync(fetched -> {
                    // If a map already exists for the island, it is kept, and putIfAbsent lets its
                    // in-memory entries win over the fetched values. An island forgotten while the
                    // read was pending (reset or deleted since) is not cached again.
                    Map<String, TaskProgress> map = loading.containsKey(id)
                            ? loaded.computeIfAbsent(id, x -> new ConcurrentHashMap<>()) : new ConcurrentHashMap<>();
                    fetched.forEach(map::putIfAbsent);
                    // Drops the pending future once the result is merged, so later calls are
                    // served from loaded.
                    loading.remove(id);
                    return map;
                }));
    }

    // ---- API: artış / teslim ----

    @Override
    public void increment(@NotNull Player player, @NotNull String taskId, long amount) {
        TaskDefinition definition = definition(taskId).orElse(null);
        // Only CUSTOM tasks accept manual increments; a zero or negative amount, or an unknown id,
        // is ignored silently.
        if (definition == null || definition.type() != TaskType.CUSTOM || amount <= 0) {
            return;
        }
        memberIslandAt(player).ifPresent(view -> {
            // The player must be a member of the island they stand on, and that island's game mode
            // must match the task's.
            if (view.gameModeId().equals(definition.gameModeId())) {
                add(view.id(), definition, amount, player);
            }
        });
    }

    @Override
    public boolean submit(@NotNull Player player, @NotNull UUID islandId, @NotNull String taskId) {
        TaskDefinition definition = definition(taskId)
                .orElseThrow(() -> new IslandOperationException(IslandOperationException.Reason.NOT_FOUND, taskId));
        IslandData data = engine.cache.get(islandId).filter(engine.ops::hostedHere)
                .orElseThrow(() -> new IslandOperationException(IslandOperationException.Reason.NOT_LOCAL));
        if (!data.members().containsKey(player.getUniqueId())) {
            throw new IslandOperationException(IslandOperationException.Reason.NOT_MEMBER);
        }
        Map<String, TaskProgress> progress = loaded.get(islandId);
        if (progress == null) {
            // This starts the load and reports false, so the caller must submit again after
            // loading finishes.
            load(islandId);       // yüklenince tekrar dene
            return false;
        }
        // A task with no stored entry counts as zero progress and zero completions.
        TaskProgress current = progress.getOrDefault(taskId, TaskProgress.empty(taskId));
        if (!available(definition, current, progress)) {
            throw new IslandOperationException(IslandOperationException.Reason.REQUIREMENTS_NOT_MET);
        }

        switch (definition.type()) {
            case SUBMIT_ITEMS -> {
                PlayerInventory inv = player.getInventory();
                // Every material is checked before any is removed, so a shortfall in one throws
                // with the inventory untouched.
                for (Map.Entry<Material, Integer> need : definition.requiredItems().entrySet()) {
                    if (!inv.containsAtLeast(new ItemStack(need.getKey()), need.getValue())) {
                        throw new IslandOperationException(IslandOperationException.Reason.REQUIREMENTS_NOT_MET);
                    }
                }
                // When consumeItems is false, the items only need to be present.
                if (definition.consumeItems()) {
                    for (Map.Entry<Material, Integer> need : definition.requiredItems().entrySet()) {
                        removeItems(inv, need.getKey(), need.getValue());
                    }
                }
            }
            case ISLAND_LEVEL -> {
                if (data.level() < definition.goal()) {
                    throw new IslandOperationException(IslandOperationException.Reason.REQUIREMENTS_NOT_MET);
                }
            }
            default -> {
                return false;
            }
        }
        // Completion writes into the same live map that was used for the availability check.
        complete(engine.view(data), definition, progress, current, player);
        return true;
    }

    /** Seviye değişti — bekleyen ISLAND_LEVEL görevlerini değerlendir. */
    void onLevel(@NotNull IslandView view) {
        List<TaskDefinition> tasks = tasksOf(view.gameModeId(), TaskType.ISLAND_LEVEL);
        // Returns early so islands whose mode has no level tasks never trigger a progress load.
        if (tasks.isEmpty()) {
            return;
        }
        // The load may finish on a database callback, so the evaluation and completion are handed
        // to Sync.run.
        load(view.id()).thenAccept(progress -> Sync.run(engine.plugin, () -> {
            for (TaskDefinition definition : tasks) {
                TaskProgress current = progress.getOrDefault(definition.id(), TaskProgress.empty(definition.id()));
                // Uses the level captured in the view when onLevel was called, compared with each
                // task's goal.
                if (view.level() >= definition.goal() && available(definition, current, progress)) {
                    complete(view, definition, progress, current, null);
                }
            }
        }));
    }

    // ---- ilerleme arttırma ----

    private void add(UUID islandId, TaskDefinition definition, long amount, @Nullable Player actor) {
        Map<String, TaskProgress> progress = loaded.get(islandId);
        if (progress == null) {
            // Yüklenmemiş: arka planda yükle, sonra ana iş parçacığında art
            load(islandId).thenAccept(ignored -> Sync.run(engine.plugin, () ->
                    add(islandId, definition, amount, actor)));
            return;
        }
        TaskProgress current = progress.getOrDefault(definition.id(), TaskProgress.empty(definition.id()));
        if (!available(definition, current, progress)) {
            return;
        }
        // Example: progress 7, amount 5 and goal 10 give 12, which completes the task, and the
        // overshoot of 2 is discarded. Amount 2 gives 9, which is stored.
        long next = current.progress() + amount;
        if (next >= definition.goal()) {
            // If the island data is no longer cached, the hit that would reach the goal is dropped
            // and nothing is stored.
            IslandData data = engine.cache.get(islandId).orElse(null);
            if (data != null) {
                complete(engine.view(data), definition, progress, current, actor);
            }
        } else {
            progress.put(definition.id(), new TaskProgress(
                    definition.id(), next, current.completions(), current.completedAt()));
            dirty.add(islandId);
        }
    }

    private boolean available(TaskDefinition definition, TaskProgress current,
                              Map<String, TaskProgress> progress) {
        // A maxCompletions of zero or less means the task repeats without limit. With a maximum of
        // 3, a task already completed 3 times is unavailable.
        if (definition.maxCompletions() > 0 && current.completions() >= definition.maxCompletions()) {
            return false;
        }
        // A prerequisite counts as met once it has been completed at least once; a missing entry
        // means it is not met.
        for (String prerequisite : definition.requires()) {
            TaskProgress p = progress.get(prerequisite);
            if (p == null || p.completions() <= 0) {
                return false;
            }
        }
        return true;
    }

    /** Görevi tamamlar: durumu işler, ödülü verir, üyelere duyurur. */
    private void complete(IslandView view, TaskDefinition definition, Map<String, TaskProgress> progress,
                          TaskProgress current, @Nullable Player actor) {
        int completions = current.completions() + 1;
        // Example: with a maximum of 1, the first completion gives completions 1, finished is true
        // and progress is pinned at the goal. With a maximum of 0, progress resets to 0 so the
        // task can be done again.
        boolean finished = definition.maxCompletions() > 0 && completions >= definition.maxCompletions();
        progress.put(definition.id(), new TaskProgress(
                definition.id(), finished ? definition.goal() : 0L, completions, System.currentTimeMillis()));
        dirty.add(view.id());

        // The event fires before the reward runs, and the new state is already recorded.
        Bukkit.getPluginManager().callEvent(
                new IslandTaskCompleteEvent(view, definition, actor, completions));

        // A failing reward is only logged. The completion stays recorded and marked dirty, so it
        // is not retried.
        try {
            definition.reward().accept(new TaskCompletion(view, definition, actor, completions));
        } catch (RuntimeException e) {
            engine.logger.log(Level.WARNING, "Reward of task " + definition.id() + " failed", e);
        }

        // The display name is flattened to plain text for the message placeholder.
        String name = PlainTextComponentSerializer.plainText().serialize(definition.displayName());
        for (UUID member : view.members().keySet()) {
            engine.ops.notify(member, "task.completed", Map.of("task", name));
        }
    }

    // ---- yaşam döngüsü ----

    void forget(@NotNull UUID islandId) {
        // Unsaved changes for this island are discarded, so flush must run first if they should be
        // kept.
        loaded.remove(islandId);
        loading.remove(islandId);
        dirty.remove(islandId);
    }

    @NotNull
    CompletableFuture<Void> flush() {
        if (dirty.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        Map<UUID, List<TaskProgress>> snapshot = new HashMap<>();
        // Iterates over a copy of the dirty set and removes each id before taking its snapshot, so
        // a change made during the flush marks the island again for the next flush.
        for (UUID islandId : List.copyOf(dirty)) {
            dirty.remove(islandId);
            Map<String, TaskProgress> map = loaded.get(islandId);
            if (map != null) {
                // Copies all of the island's entries at this moment; the whole progress map is
                // written, not only the changed tasks.
                snapshot.put(islandId, List.copyOf(map.values()));
            }
        }
        return engine.db.<Void>transaction(c -> {
            for (Map.Entry<UUID, List<TaskProgress>> entry : snapshot.entrySet()) {
                engine.repository.saveTaskProgress(c, entry.getKey(), entry.getValue());
            }
            return null;
        }).whenComplete((ok, error) -> {
            // A failed write marks its islands dirty again, so the next flush retries them.
            if (error != null) {
                dirty.addAll(snapshot.keySet());
            }
        });
    }

    // ---- tetikleyiciler ----

    private Optional<IslandView> memberIslandAt(Player player) {
        // Only members progress tasks; visitors standing on the island are ignored.
        return engine.ops.islandAt(player.getLocation())
                .filter(view -> view.members().containsKey(player.getUniqueId()));
    }

    private void track(Player player, TaskType type, String matchKey, long amount) {
        // Cheap exit when no task is registered at all.
        if (index.isEmpty()) {
            return;
        }
        memberIslandAt(player).ifPresent(view -> {
            for (TaskDefinition definition : tasksOf(view.gameModeId(), type)) {
                // Each definition decides whether it matches the enum name of the block, entity or
                // item.
                if (definition.matches(matchKey)) {
                    add(view.id(), definition, amount, player);
                }
            }
        });
    }

    /**
     * Walks the storage slots in order and takes from each stack of the material until the amount
     * is covered. For example, needing 10 with stacks of 4 and 64 takes 4, then 6.
     */
    private static void removeItems(PlayerInventory inv, Material material, int amount) {
        int remaining = amount;
        ItemStack[] contents = inv.getStorageContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() != material) {
                continue;
            }
            int take = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - take);
            remaining -= take;
        }
        // The changed array is written back to the inventory.
        inv.setStorageContents(contents);
    }

    @NotNull
    Listener listener() {
        return new Listener() {
            // MONITOR with ignoreCancelled counts only actions that were not cancelled, after the
            // other handlers have run.
            @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
            public void onBreak(BlockBreakEvent event) {
                track(event.getPlayer(), TaskType.BREAK_BLOCK, event.getBlock().getType().name(), 1);
            }

            @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
            public void onPlace(BlockPlaceEvent event) {
                track(event.getPlayer(), TaskType.PLACE_BLOCK, event.getBlockPlaced().getType().name(), 1);
            }

            @EventHandler(priority = EventPriority.MONITOR)
            public void onKill(EntityDeathEvent event) {
                // Only deaths with a player killer count toward tasks.
                Player killer = event.getEntity().getKiller();
                if (killer != null) {
                    track(killer, TaskType.KILL_ENTITY, event.getEntityType().name(), 1);
                }
            }

            @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
            public void onCraft(CraftItemEvent event) {
                if (!(event.getWhoClicked() instanceof Player player)) {
                    return;
                }
                ItemStack result = event.getRecipe().getResult();
                // Counts the recipe's result amount for each craft event, with at least 1.
                track(player, TaskType.CRAFT_ITEM, result.getType().name(), Math.max(1, result.getAmount()));
            }

            @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
            public void onFish(PlayerFishEvent event) {
                // Only a successful catch of an item entity counts, keyed by the caught item's
                // material.
                if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH
                        || !(event.getCaught() instanceof Item caught)) {
                    return;
                }
                track(event.getPlayer(), TaskType.FISH, caught.getItemStack().getType().name(), 1);
            }
        };
    }
}
