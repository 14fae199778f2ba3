/*
 * Stores arena templates as one YAML file per template id inside a single directory, running every
 * repository call on the common async pool and returning a future. save writes each field under
 * fixed keys and spawn points under numbered subsections, and readTemplate parses that same layout
 * back, so the two must change together. I/O errors and missing required keys complete the future
 * exceptionally with a CompletionException. Only save and findAll create the directory; lookups
 * and deletes assume it may be absent.
 */
package com.renlaza.speawaysdk.arena.repository;

import com.renlaza.speawaysdk.arena.model.ArenaTemplate;
import com.renlaza.speawaysdk.arena.model.BoundingVolume;
import com.renlaza.speawaysdk.arena.model.SpawnPoint;
import com.renlaza.speawaysdk.storage.Repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

public final class ArenaTemplateRepository implements Repository<ArenaTemplate, String> {

	private final Path templateDirectory;

	public ArenaTemplateRepository(@NotNull Path templateDirectory) {
		this.templateDirectory = templateDirectory;
	}

	@Override
	public CompletableFuture<Optional<ArenaTemplate>> findById(String templateId) {
		return CompletableFuture.supplyAsync(() -> {
			Path path = templatePath(templateId);
			// A missing file yields an empty result, but a file that exists with a missing
			// required key or bounds section fails the future instead.
			if (!Files.exists(path)) {
				return Optional.empty();
			}
			return Optional.of(readTemplate(path));
		});
	}

	@Override
	public CompletableFuture<List<ArenaTemplate>> findAll() {
		return CompletableFuture.supplyAsync(() -> {
			// Creating the directory first lets Files.list succeed on first use, so an empty or
			// new directory gives an empty list.
			ensureDirectory();
			List<ArenaTemplate> templates = new ArrayList<>();
			try (Stream<Path> stream = Files.list(templateDirectory)) {
				// One malformed template file fails the whole call rather than being skipped.
				stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".yml"))
						.forEach(path -> templates.add(readTemplate(path)));
			} catch (IOException exception) {
				throw new CompletionException(exception);
			}
			return List.copyOf(templates);
		});
	}

	@Override
	public CompletableFuture<Void> save(ArenaTemplate entity) {
		return CompletableFuture.runAsync(() -> {
			ensureDirectory();
			Path path = templatePath(entity.id());
			YamlConfiguration config = new YamlConfiguration();
			config.set("id", entity.id());
			config.set("name", entity.name());
			config.set("schematic-file", entity.schematicFile());
			config.set("width", entity.width());
			config.set("height", entity.height());
			config.set("depth", entity.depth());
			config.set("floor-y", entity.floorY());
			BoundingVolume bounds = entity.bounds();
			config.set("bounds.min-x", bounds.minX());
			config.set("bounds.min-y", bounds.minY());
			config.set("bounds.min-z", bounds.minZ());
			config.set("bounds.max-x", bounds.maxX());
			config.set("bounds.max-y", bounds.maxY());
			config.set("bounds.max-z", bounds.maxZ());
			// Spawn points are stored under numeric keys in list order
			int index = 0;
			for (SpawnPoint p : entity.spawnPoints()) {
				// The first point goes under spawn-points.0, the second under spawn-points.1, and
				// so on.
				String key = "spawn-points." + index;
				config.set(key + ".x", p.relX());
				config.set(key + ".y", p.relY());
				config.set(key + ".z", p.relZ());
				config.set(key + ".yaw", p.yaw());
				config.set(key + ".pitch", p.pitch());
				index++;
			}
			try {
				// Writing to the id-derived path replaces any existing template with the same id.
				config.save(path.toFile());
			} catch (IOException exception) {
				throw new CompletionException(exception);
			}
		});
	}

	@Override
	public CompletableFuture<Void> deleteById(String templateId) {
		return CompletableFuture.runAsync(() -> {
			try {
				// Deleting an id with no file completes normally.
				Files.deleteIfExists(templatePath(templateId));
			} catch (IOException exception) {
				throw new CompletionException(exception);
			}
		});
	}

	@Override
	public CompletableFuture<Boolean> existsById(String templateId) {
		// Only checks that the file exists, not that it parses as a template.
		return CompletableFuture.supplyAsync(() -> Files.exists(templatePath(templateId)));
	}

	private ArenaTemplate readTemplate(Path path) {
		YamlConfiguration config = YamlConfiguration.loadConfiguration(path.toFile());
		String id = require(config.getString("id"), "id", path);
		String name = require(config.getString("name"), "name", path);
		String schematicFile = require(config.getString("schematic-file"), "schematic-file", path);
		// Bukkit's getInt returns 0 for an absent key, so missing dimensions load as 0 without
		// error, unlike the string keys.
		int width = config.getInt("width");
		int height = config.getInt("height");
		int depth = config.getInt("depth");
		int floorY = config.getInt("floor-y");
		ConfigurationSection bounds = config.getConfigurationSection("bounds");
		if (bounds == null) {
			throw new CompletionException(new IllegalStateException("Missing bounds section in " + path));
		}
		BoundingVolume volume = new BoundingVolume(bounds.getInt("min-x"), bounds.getInt("min-y"), bounds.getInt("min-z"), bounds.getInt("max-x"), bounds.getInt("max-y"), bounds.getInt("max-z"));
		List<SpawnPoint> spawnPoints = new ArrayList<>();
		ConfigurationSection sp = config.getConfigurationSection("spawn-points");
		if (sp != null) {
			// Reading the direct children in file order restores the list order that save wrote.
			for (String key : sp.getKeys(false)) {
				ConfigurationSection sec = sp.getConfigurationSection(key);
				// Entries that are not subsections are skipped silently.
				if (sec == null) continue;
				// Yaw and pitch are stored as doubles and narrowed back to float here.
				spawnPoints.add(new SpawnPoint(sec.getDouble("x"), sec.getDouble("y"), sec.getDouble("z"), (float) sec.getDouble("yaw"), (float) sec.getDouble("pitch")));
			}
		}
		return new ArenaTemplate(id, name, schematicFile, width, height, depth, List.copyOf(spawnPoints), floorY, volume);
	}

	private Path templatePath(String templateId) {
		// The id is used as the file name unchanged, so "desert" maps to desert.yml in the
		// template directory.
		return templateDirectory.resolve(templateId + ".yml");
	}

	private void ensureDirectory() {
		try {
			Files.createDirectories(templateDirectory);
		} catch (IOException exception) {
			throw new CompletionException(exception);
		}
	}

	private static String require(String value, String key, Path path) {
		// A blank value counts as missing, so an id of only spaces is rejected when read back.
		if (value == null || value.isBlank()) {
			throw new CompletionException(new IllegalStateException("Missing key '" + key + "' in " + path));
		}
		return value;
	}
}
