/*
 * Holds the arena engine's settings: world names, slot sizing, paste throughput, session timeout,
 * instance origin and data directories. ConfigLib fills it through @Configuration, and the
 * no-argument constructor supplies the defaults for any missing keys. ArenaEngineModule reads most
 * of these values to wire its components.
 */
package com.renlaza.speawaysdk.arena.config;

import com.renlaza.speawaysdk.config.PluginConfig;

import de.exlll.configlib.Configuration;

@Configuration
public final class ArenaConfig implements PluginConfig {
	private String stagingWorld;
	private String instanceWorld;
	/**
	 * The block gap between instance slots, handed to InstanceSlotPool.
	 */
	private int bufferBlocks;
	/**
	 * The number of blocks pasted each tick by TickedBlockPaster.
	 */
	private int blocksPerTick;
	private int maxSlots;
	private int maxSlotWidth;
	private int sessionTimeoutMinutes;
	private int instanceOriginY;
	private int instanceOriginZ;
	/**
	 * The directory names are relative; ArenaEngineModule resolves them under the plugin's data
	 * folder.
	 */
	private String schematicDirectory;
	private String templatesDirectory;
	private String setupSessionsDirectory;

	/**
	 * These assignments are the defaults used when keys are absent from the loaded file.
	 */
	public ArenaConfig() {
		this.stagingWorld = "arena_staging";
		this.instanceWorld = "arena_instances";
		this.bufferBlocks = 100;
		this.blocksPerTick = 2000;
		this.maxSlots = 64;
		this.maxSlotWidth = 300;
		this.sessionTimeoutMinutes = 10;
		this.instanceOriginY = 64;
		this.instanceOriginZ = 0;
		this.schematicDirectory = "schematics";
		this.templatesDirectory = "arena-templates";
		this.setupSessionsDirectory = "arena-setup-sessions";
	}

	public String getStagingWorld() {
		return stagingWorld;
	}

	public String getInstanceWorld() {
		return instanceWorld;
	}

	public int getBufferBlocks() {
		return bufferBlocks;
	}

	public int getBlocksPerTick() {
		return blocksPerTick;
	}

	public int getMaxSlots() {
		return maxSlots;
	}

	public int getMaxSlotWidth() {
		return maxSlotWidth;
	}

	public int getSessionTimeoutMinutes() {
		return sessionTimeoutMinutes;
	}

	public int getInstanceOriginY() {
		return instanceOriginY;
	}

	public int getInstanceOriginZ() {
		return instanceOriginZ;
	}

	public String getSchematicDirectory() {
		return schematicDirectory;
	}

	public String getTemplatesDirectory() {
		return templatesDirectory;
	}

	public String getSetupSessionsDirectory() {
		return setupSessionsDirectory;
	}
}
