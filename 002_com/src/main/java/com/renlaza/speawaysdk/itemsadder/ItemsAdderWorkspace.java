/*
 * Builds paths inside a project's ItemsAdder folder without touching the disk. contentsNamespace
 * goes through itemsAdderRoot, so the two always agree on the root folder name.
 */
package com.renlaza.speawaysdk.itemsadder;

import java.nio.file.Path;

/**
 * Filesystem contract for the {@code ItemsAdder} directory tree.
 *
 * <p>Lightweight path resolver — no I/O beyond {@link Path#resolve(String)}.
 * Resolves the <code>ItemsAdder/contents/&lt;namespace&gt;/</code> layout.</p>
 *
 */
public final class ItemsAdderWorkspace {
    private ItemsAdderWorkspace() {}

    /**
     * Returns {@code <projectRoot>/ItemsAdder}, the IA workspace root.
     *
     * @param projectRoot plugin module root
     */
    public static Path itemsAdderRoot(Path projectRoot) {
        // Nothing is checked or created, so the returned path may not exist.
        return projectRoot.resolve("ItemsAdder");
    }

    /**
     * Returns the {@code contents/<namespace>} directory inside an
     * {@code ItemsAdder} workspace.
     *
     * @param projectRoot plugin module root
     * @param namespace   namespace directory name
     */
    public static Path contentsNamespace(Path projectRoot, String namespace) {
        // For root /proj and namespace demo this gives /proj/ItemsAdder/contents/demo; a namespace
        // that contains separators resolves deeper.
        return itemsAdderRoot(projectRoot).resolve("contents").resolve(namespace);
    }
}
