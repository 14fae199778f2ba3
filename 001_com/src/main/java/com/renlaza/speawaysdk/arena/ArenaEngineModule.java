/*
 * Builds and holds the arena engine's collaborators from one ArenaConfig. The constructor creates
 * the world manager, slot pool, parser registry and block paster first, because the schematic
 * provisioner is handed those same instances rather than its own copies. The module is therefore
 * the single owner that callers reach through the getters. Directory settings are resolved against
 * the plugin's data folder, so relative config values land inside it.
 */
package com.renlaza.speawaysdk.arena;

import com.renlaza.speawaysdk.arena.config.ArenaConfig;
import com.renlaza.speawaysdk.arena.paste.TickedBlockPaster;
import com.renlaza.speawaysdk.arena.provisioner.ArenaProvisioner;
import com.renlaza.speawaysdk.arena.provisioner.impl.SchematicArenaProvisioner;
import com.renlaza.speawaysdk.arena.repository.ArenaTemplateRepository;
import com.renlaza.speawaysdk.arena.schematic.SchematicParserRegistry;
import com.renlaza.speawaysdk.arena.slot.InstanceSlotPool;
import com.renlaza.speawaysdk.arena.world.ArenaWorldManager;
import com.renlaza.speawaysdk.arena.world.impl.BukkitArenaWorldManager;

import java.nio.file.Path;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class ArenaEngineModule {
	private final ArenaConfig config;
	private final ArenaWorldManager worldManager;
	private final InstanceSlotPool slotPool;
	private final SchematicParserRegistry parserRegistry;
	private final TickedBlockPaster tickedBlockPaster;
	private final ArenaTemplateRepository templateRepository;
	private final ArenaProvisioner provisioner;

	public ArenaEngineModule(@NotNull Plugin plugin, @NotNull ArenaConfig config) {
		this.config = config;
		// The staging and instance world names come straight from config.
		this.worldManager = new BukkitArenaWorldManager(plugin, config.getStagingWorld(), config.getInstanceWorld());
		// Slot count, slot width and buffer size are passed in this order from config.
		this.slotPool = new InstanceSlotPool(
				config.getMaxSlots(),
				config.getMaxSlotWidth(),
				config.getBufferBlocks()
		);
		this.parserRegistry = SchematicParserRegistry.createDefault();
		// The paster is throttled by blocksPerTick.
		this.tickedBlockPaster = new TickedBlockPaster(plugin, config.getBlocksPerTick());
		Path pluginDir = plugin.getDataFolder().toPath();
		this.templateRepository = new ArenaTemplateRepository(pluginDir.resolve(config.getTemplatesDirectory()));
		// The provisioner receives the same slotPool, worldManager, parserRegistry and
		// tickedBlockPaster exposed by the getters, plus the configured instance origin Y and Z.
		this.provisioner = new SchematicArenaProvisioner(
				plugin,
				pluginDir.resolve(config.getSchematicDirectory()),
				slotPool,
				worldManager,
				parserRegistry,
				tickedBlockPaster,
				config.getInstanceOriginY(),
				config.getInstanceOriginZ()
		);
	}

	public @NotNull ArenaConfig getConfig() {
		return config;
	}

	public @NotNull ArenaWorldManager getWorldManager() {
		return worldManager;
	}

	public @NotNull InstanceSlotPool getSlotPool() {
		return slotPool;
	}

	public @NotNull SchematicParserRegistry getParserRegistry() {
		return parserRegistry;
	}

	public @NotNull TickedBlockPaster getTickedBlockPaster() {
		return tickedBlockPaster;
	}

	public @NotNull ArenaTemplateRepository getTemplateRepository() {
		return templateRepository;
	}

	public @NotNull ArenaProvisioner getProvisioner() {
		return provisioner;
	}
}
