/*
 * Lists the pack entries a run needs: the namespace textures of the manifest's background and
 * screens (as NexoPackPublisher names them), and the item textures when manifest items are
 * exported, since those items point at renlaza:<ns>/items/<id>.
 */
package com.renlaza.speawaysdk.assets;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Pack ZIP entries required by the manifest. */
final class PackEntryValidator {

    private PackEntryValidator() {
    }

    static List<String> collect(AssetPipelinePlan plan, AssetManifest manifest, Plugin plugin, String namespace) {
        List<String> paths = new ArrayList<>(NexoPackPublisher.requiredPackZipEntryPaths(namespace, manifest));
        if (plan.exportConventionItems()) {
            for (AssetManifest.ItemAsset item : manifest.getItems()) {
                paths.add(PackInjector.itemTexturePath(namespace, item.id()));
            }
        }
        return List.copyOf(paths);
    }
}
