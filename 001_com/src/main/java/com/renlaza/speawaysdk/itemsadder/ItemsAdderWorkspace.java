/*
 * Builds ItemsAdder folder paths beneath a caller-supplied root using only Path.resolve, so
 * nothing is created or checked on disk.
 */
package com.renlaza.speawaysdk.itemsadder;

import java.nio.file.Path;

/**
 * Расположение рабочей папки ItemsAdder относительно переданного корня.
 *
 * <ul>
 *   <li>{@code ItemsAdder/} — верхнеуровневая папка ItemsAdder.</li>
 *   <li>{@code ItemsAdder/contents/<namespace>/} — папка содержимого для пространства имён.</li>
 * </ul>
 */
public final class ItemsAdderWorkspace {

    private ItemsAdderWorkspace() {
    }

    public static Path itemsAdderRoot(Path dataFolder) {
        return dataFolder.resolve("ItemsAdder");
    }

    /**
     * For example, root plugins and namespace foo give plugins/ItemsAdder/contents/foo.
     */
    public static Path contentsNamespace(Path dataFolder, String namespace) {
        return itemsAdderRoot(dataFolder)
                .resolve("contents")
                .resolve(namespace);
    }

}
