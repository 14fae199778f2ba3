/*
 * Resolves the placeholders in a hologram line. {anim:<name>} becomes the current frame of that
 * global animation (an unknown name is left as written); then, for a viewer, PlaceholderAPI's
 * %...% placeholders are resolved through PlaceholderApiBridge. A line holding a % needs a viewer,
 * so the registry shows such holograms to each player on their own display.
 */
package com.renlaza.speawaysdk.hologram.placeholder;

import com.renlaza.speawaysdk.hologram.animation.global.GlobalAnimationRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlaceholderResolver {

    private static final Pattern ANIMATION = Pattern.compile("\\{anim:([A-Za-z0-9_-]+)}");

    private final GlobalAnimationRegistry animations;

    public PlaceholderResolver(@NotNull GlobalAnimationRegistry animations) {
        this.animations = animations;
    }

    public @NotNull String resolve(@Nullable Player viewer, @NotNull String line) {
        Matcher matcher = ANIMATION.matcher(line);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String frame = animations.frame(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(frame != null ? frame : matcher.group()));
        }
        matcher.appendTail(out);
        return viewer != null ? PlaceholderApiBridge.apply(viewer, out.toString()) : out.toString();
    }

    public static boolean usesAnimations(@NotNull String line) {
        return ANIMATION.matcher(line).find();
    }

    public static boolean needsViewer(@NotNull String line) {
        return line.indexOf('%') >= 0;
    }
}
