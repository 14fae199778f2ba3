/*
 * Applies a potion effect to a player from a config action payload of the form TYPE;LEVEL. execute
 * splits the payload, resolves the type through resolvePotionType, parses an optional one-based
 * level, and gives the player a fixed-length effect. Any bad field sends a warning to the context
 * and applies nothing.
 */
package com.renlaza.speawaysdk.action.handler;

import com.renlaza.speawaysdk.action.ActionExecutionContext;
import com.renlaza.speawaysdk.action.ConfigActionHandler;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EffectActionHandler implements ConfigActionHandler {
	/**
	 * 600 ticks is 30 seconds at the standard 20 ticks per second.
	 */
	private static final int DEFAULT_DURATION_TICKS = 600;

	@Override
	public @NotNull String identifier() {
		return "EFFECT";
	}

	@Override
	public void execute(@NotNull Player player, @NotNull String payload,
			@NotNull ActionExecutionContext context) {
		// The limit of -1 keeps trailing empty fields, so "speed;" yields a blank second part and
		// falls back to level 1. Any fields after the second are ignored.
		String[] parts = payload.split(";", -1);
		if (parts.length < 1 || parts[0].isBlank()) {
			context.warn("EFFECT action requires TYPE;LEVEL payload: " + payload);
			return;
		}

		PotionEffectType type = resolvePotionType(parts[0].trim());
		if (type == null) {
			context.warn("Invalid potion effect type in EFFECT action: " + parts[0]);
			return;
		}

		int level = 1;
		if (parts.length > 1 && !parts[1].isBlank()) {
			try {
				level = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException ignored) {
				context.warn("Invalid potion effect level in EFFECT action: " + parts[1]);
				return;
			}
		}

		// The config level is one-based and the amplifier is zero-based. For "speed;2" the
		// amplifier is 1. Levels of 0 or below clamp to amplifier 0.
		int amplifier = Math.max(0, level - 1);
		// The three true flags are ambient, particles and icon.
		player.addPotionEffect(new PotionEffect(type, DEFAULT_DURATION_TICKS, amplifier, true, true, true));
	}

	/**
	 * Lookup tries three forms in order: a namespaced key such as "minecraft:speed", the uppercase
	 * legacy name, then the lowercase name under the minecraft namespace. It returns null only
	 * when all three fail.
	 */
	private static @Nullable PotionEffectType resolvePotionType(@NotNull String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		if (lower.contains(":")) {
			NamespacedKey key = NamespacedKey.fromString(lower);
			if (key != null) {
				PotionEffectType byKey = Registry.POTION_EFFECT_TYPE.get(key);
				if (byKey != null) {
					return byKey;
				}
			}
		}

		PotionEffectType byName = PotionEffectType.getByName(lower.toUpperCase(Locale.ROOT));
		if (byName != null) {
			return byName;
		}

		if (!lower.matches("[a-z0-9/._-]+")) {
			return null;
		}
		return Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(lower));
	}
}
