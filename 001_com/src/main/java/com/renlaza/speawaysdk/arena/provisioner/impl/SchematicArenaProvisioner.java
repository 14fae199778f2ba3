/*
 * Provisions arena instances by claiming a slot from the pool, parsing the template's schematic
 * and pasting its blocks into the instance world at that slot's origin, and tears them down by
 * deleting the pasted region and freeing the slot. Slot ownership moves with the futures:
 * provision gives the slot back on any failure, and deprovision frees it only after deletion
 * finishes. Every instance shares one world and fixed Y and Z origins, so slots differ only along
 * X.
 */
package com.renlaza.speawaysdk.arena.provisioner.impl;

import com.renlaza.speawaysdk.arena.model.ArenaInstance;
import com.renlaza.speawaysdk.arena.model.ArenaState;
import com.renlaza.speawaysdk.arena.model.ArenaTemplate;
import com.renlaza.speawaysdk.arena.model.BoundingVolume;
import com.renlaza.speawaysdk.arena.model.SchematicData;
import com.renlaza.speawaysdk.arena.paste.TickedBlockPaster;
import com.renlaza.speawaysdk.arena.provisioner.ArenaProvisioner;
import com.renlaza.speawaysdk.arena.schematic.SchematicParserRegistry;
import com.renlaza.speawaysdk.arena.slot.InstanceSlotPool;
import com.renlaza.speawaysdk.arena.world.ArenaWorldManager;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class SchematicArenaProvisioner implements ArenaProvisioner {

    private final Plugin plugin;
    private final Path schematicDirectory;
    private final InstanceSlotPool slotPool;
    private final ArenaWorldManager worldManager;
    private final SchematicParserRegistry parserRegistry;
    private final TickedBlockPaster tickedBlockPaster;
    /**
     * Fixed Y and Z for every instance; only the X origin changes from slot to slot.
     */
    private final int instanceOriginY;
    private final int instanceOriginZ;

    public SchematicArenaProvisioner(
            @NotNull Plugin plugin,
            @NotNull Path schematicDirectory,
            @NotNull InstanceSlotPool slotPool,
            @NotNull ArenaWorldManager worldManager,
            @NotNull SchematicParserRegistry parserRegistry,
            @NotNull TickedBlockPaster tickedBlockPaster,
            int instanceOriginY,
            int instanceOriginZ
    ) {
        this.plugin = plugin;
        this.schematicDirectory = schematicDirectory;
        this.slotPool = slotPool;
        this.worldManager = worldManager;
        this.parserRegistry = parserRegistry;
        this.tickedBlockPaster = tickedBlockPaster;
        this.instanceOriginY = instanceOriginY;
        this.instanceOriginZ = instanceOriginZ;
    }

    @Override
    public @NotNull CompletableFuture<ArenaInstance> provision(@NotNull ArenaTemplate template) {
        // Checked before a slot is acquired, so a rejected template never holds a slot that would
        // need to be released.
        if (template.width() > slotPool.maxSlotWidth()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Template width %d exceeds configured max slot width %d".formatted(template.width(), slotPool.maxSlotWidth())
            ));
        }

        // Running out of slots is reported through the returned future rather than thrown,
        // matching the width check above.
        var slotOptional = slotPool.acquireSlot();
        if (slotOptional.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException("No arena slot available"));
        }

        int slotIndex = slotOptional.getAsInt();
        int originX = slotPool.instanceOffsetX(slotIndex);
        int originY = this.instanceOriginY;
        int originZ = this.instanceOriginZ;

        // This PROVISIONING record only supplies the ID and coordinates to the stages below;
        // callers only ever receive the ACTIVE copy built once pasting completes.
        ArenaInstance instance = new ArenaInstance(
                UUID.randomUUID(),
                template,
                slotIndex,
                originX,
                originY,
                originZ,
                ArenaState.PROVISIONING
        );

        // Stages run strictly in order: world ready, then schematic parsed, then blocks pasted. A
        // failure at any stage skips the rest, including the ACTIVE copy, and goes straight to
        // whenComplete.
        return worldManager.ensureInstanceWorld().thenCompose(world -> parseSchematic(template)
                .thenCompose(data -> tickedBlockPaster.paste(
                        data.blocks(),
                        world,
                        instance.originX(),
                        instance.originY(),
                        instance.originZ()
                ))
        ).thenApply(ignored -> new ArenaInstance(
                instance.id(),
                instance.template(),
                instance.slotIndex(),
                instance.originX(),
                instance.originY(),
                instance.originZ(),
                ArenaState.ACTIVE
        )).whenComplete((result, throwable) -> {
            // Give the slot back if any stage of provisioning failed
            if (throwable != null) {
                slotPool.releaseSlot(slotIndex);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<Void> deprovision(@NotNull ArenaInstance instance) {
        // Template bounds are relative to the instance origin, so they are shifted into world
        // coordinates; for example originX 1000 with minX -5 and maxX 20 clears X from 995 to
        // 1020.
        BoundingVolume template = instance.template().bounds();
        BoundingVolume delta = new BoundingVolume(
                instance.originX() + template.minX(),
                instance.originY() + template.minY(),
                instance.originZ() + template.minZ(),
                instance.originX() + template.maxX(),
                instance.originY() + template.maxY(),
                instance.originZ() + template.maxZ()
        );

        // The slot is released only after deletion succeeds; if ensuring the world or deleting
        // fails, thenRun is skipped and the slot stays held.
        return worldManager.ensureInstanceWorld()
                .thenCompose(world -> tickedBlockPaster.delete(delta, world))
                .thenRun(() -> slotPool.releaseSlot(instance.slotIndex()));
    }

    private CompletableFuture<SchematicData> parseSchematic(ArenaTemplate template) {
        // Schematic names are resolved against the configured directory and normalized before
        // being handed to the parser registry.
        Path file = schematicDirectory.resolve(template.schematicFile()).normalize();
        return parserRegistry.parseAsync(file, plugin, 0);
    }
}
