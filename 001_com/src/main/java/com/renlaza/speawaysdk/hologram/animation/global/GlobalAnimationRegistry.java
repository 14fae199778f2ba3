/*
 * The animations every viewer sees in step, read from animations.yml. Each animation is a list of
 * frames shown for a number of ticks each. advance moves the shared tick on by one and says whether
 * any animation changed frame; frame gives an animation's current frame. The loader replaces the
 * animations in place, so everything holding this object sees a reload.
 */
package com.renlaza.speawaysdk.hologram.animation.global;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GlobalAnimationRegistry {

    private volatile Map<String, Animation> animations = Map.of();
    private long tick;

    public int size() {
        return animations.size();
    }

    void replace(@NotNull Map<String, Animation> loaded) {
        animations = Map.copyOf(loaded);
    }

    /**
     * Returns true when at least one animation with more than one frame moved to its next frame.
     */
    public boolean advance() {
        tick++;
        boolean changed = false;
        for (Animation animation : animations.values()) {
            if (animation.frames().size() > 1 && tick % animation.interval() == 0) {
                changed = true;
            }
        }
        return changed;
    }

    public @Nullable String frame(@NotNull String name) {
        Animation animation = animations.get(name);
        if (animation == null) {
            return null;
        }
        // For example, interval 10 and three frames: ticks 0-9 show frame 0, 10-19 frame 1,
        // 20-29 frame 2, then frame 0 again.
        return animation.frames().get((int) ((tick / animation.interval()) % animation.frames().size()));
    }

    record Animation(int interval, List<String> frames) {
    }
}
