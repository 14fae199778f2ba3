/*
 * Filters worlds by a mode and a name list loaded through ConfigLib. includes combines the two,
 * and missing values fall back to ALL and an empty list.
 */
package com.renlaza.speawaysdk.config.spec;

import de.exlll.configlib.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * ワールドフィルタ。モードとワールド名リストで対象ワールドを絞る。
 */
@Configuration
public final class WorldSelection {

    /** 選択モード。 */
    public enum Mode {
        ONLY, EXCEPT, ALL
    }

    private Mode mode = Mode.ALL;
    private List<String> list = new ArrayList<>();

    /** プログラム構築用のファクトリ。 */
    @NotNull
    public static WorldSelection of(@NotNull Mode mode, @NotNull List<String> list) {
        WorldSelection selection = new WorldSelection();
        selection.mode = mode;
        selection.list = new ArrayList<>(list);
        return selection;
    }

    /** 未設定は ALL 扱い。 */
    @NotNull
    public Mode mode() {
        return mode == null ? Mode.ALL : mode;
    }

    /** 対象ワールド名のリスト。 */
    @NotNull
    public List<String> list() {
        return list == null ? List.of() : list;
    }

    /** このワールド名が選択に含まれるか(大小区別なし)。 */
    public boolean includes(@NotNull String world) {
        // Names match ignoring case, so 'World' matches 'world'.
        boolean listed = list().stream().anyMatch(entry -> entry.equalsIgnoreCase(world));
        // ALL ignores the list. With an empty list, ONLY includes no world and EXCEPT includes
        // every world.
        return switch (mode()) {
            case ONLY -> listed;
            case EXCEPT -> !listed;
            case ALL -> true;
        };
    }
}
