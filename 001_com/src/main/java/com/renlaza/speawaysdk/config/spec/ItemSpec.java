/*
 * Holds one item definition whose fields ConfigLib maps to configuration keys, with the field
 * initializers serving as defaults for keys that are left out. The accessors normalize values the
 * file may leave null or out of range. of builds an instance in code with copies of the given
 * lists.
 */
package com.renlaza.speawaysdk.config.spec;

import de.exlll.configlib.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * アイテム 1 個分の定義(材料・スロット・表示名・lore・アクションなど)。
 */
@Configuration
public final class ItemSpec {

    /**
     * This is the default used when the key is absent, and material() also falls back to it for
     * null.
     */
    private String material = "stone";
    private int slot = -1;
    private int amount = 1;
    private String name = "";
    private List<String> lore = new ArrayList<>();
    private int customModelData = 0;
    private boolean hideAttributes = true;
    private String permission = "";
    private List<String> actions = new ArrayList<>();

    /**
     * 主要フィールドを指定して組み立てる。リストは複製して持つ。
     *
     * @param material 材料(プロバイダ接頭辞含む)
     * @param slot     スロット
     * @param name     表示名
     * @param lore     lore 各行
     * @param actions  アクション ID 列
     */
    @NotNull
    public static ItemSpec of(@NotNull String material, int slot, @NotNull String name,
                              @NotNull List<String> lore, @NotNull List<String> actions) {
        // Fields not passed here keep their initializer defaults, e.g. amount 1 and hideAttributes
        // true.
        ItemSpec spec = new ItemSpec();
        spec.material = material;
        spec.slot = slot;
        spec.name = name;
        spec.lore = new ArrayList<>(lore);
        spec.actions = new ArrayList<>(actions);
        return spec;
    }

    /** 前後の空白を除いた材料。未設定なら {@code stone}。 */
    @NotNull
    public String material() {
        return material == null ? "stone" : material.trim();
    }

    /**
     * {@code material()} の接頭辞から判定したプロバイダ({@code nexo}／{@code itemsadder})。
     * どれでもなければ空。
     */
    @NotNull
    public String customItemProvider() {
        // Lower-casing makes the prefix check case-insensitive, so 'Nexo:ruby' gives nexo.
        String m = material().toLowerCase(java.util.Locale.ROOT);
        if (m.startsWith("nexo:")) {
            return "nexo";
        }
        if (m.startsWith("itemsadder:")) {
            return "itemsadder";
        }
        return "";
    }

    /** プロバイダ接頭辞を剥がした ID。接頭辞の無い指定はそのまま返す。 */
    @NotNull
    public String materialId() {
        String m = material();
        int colon = m.indexOf(':');
        // Only a recognised provider prefix is cut: 'nexo:ruby' gives 'ruby', while
        // 'minecraft:stone' has no provider and comes back whole.
        return customItemProvider().isEmpty() || colon < 0 ? m : m.substring(colon + 1);
    }

    /** スロット。 */
    public int slot() {
        return slot;
    }

    /** 個数。最低 1 に丸める。 */
    public int amount() {
        // A configured amount of 0 or below comes out as 1.
        return Math.max(1, amount);
    }

    /** 表示名(未設定なら空)。 */
    @NotNull
    public String name() {
        return name == null ? "" : name;
    }

    /** lore 各行。 */
    @NotNull
    public List<String> lore() {
        // Returns the held list itself, not a copy.
        return lore == null ? List.of() : lore;
    }

    /** CustomModelData。 */
    public int customModelData() {
        return customModelData;
    }

    /** HideAttributes フラグ。 */
    public boolean hideAttributes() {
        return hideAttributes;
    }

    /** パーミッション(未設定なら空)。 */
    @NotNull
    public String permission() {
        return permission == null ? "" : permission;
    }

    /** クリックで実行するアクション ID 列。 */
    @NotNull
    public List<String> actions() {
        return actions == null ? List.of() : actions;
    }
}
