/*
 * Describes a sound by key, volume and pitch, loaded through ConfigLib. key() normalizes the key,
 * and an empty result means the sound is off.
 */
package com.renlaza.speawaysdk.config.spec;

import de.exlll.configlib.Configuration;

import org.jetbrains.annotations.NotNull;

/**
 * 効果音の指定(キー・音量・ピッチ)。キーが空なら無効。
 */
@Configuration
public final class SoundSpec {

    private String key = "";
    private float volume = 1.0f;
    private float pitch = 1.0f;

    /** プログラム構築用のファクトリ。 */
    @NotNull
    public static SoundSpec of(@NotNull String key, float volume, float pitch) {
        SoundSpec spec = new SoundSpec();
        spec.key = key;
        spec.volume = volume;
        spec.pitch = pitch;
        return spec;
    }

    /** 名前空間なしのキーは {@code minecraft:} を補って返す。未設定は空文字列。 */
    @NotNull
    public String key() {
        if (key == null || key.isBlank()) {
            return "";
        }
        String trimmed = key.trim();
        // Example: ' ui.button.click ' gives 'minecraft:ui.button.click', while 'custom:beep' is
        // kept as written.
        return trimmed.contains(":") ? trimmed : "minecraft:" + trimmed;
    }

    /** key が入っているか。 */
    public boolean isEnabled() {
        // This is built on key(), so a whitespace-only key also disables the sound.
        return !key().isEmpty();
    }

    /** 音量。 */
    public float volume() {
        return volume;
    }

    /** ピッチ。 */
    public float pitch() {
        return pitch;
    }
}
