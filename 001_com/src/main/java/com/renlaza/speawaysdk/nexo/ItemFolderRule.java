/*
 * How NexoConventionPublisher turns a jar folder of PNGs into Nexo items: the output file, the jar
 * folder, the item material and parent model, and the texture of each stem,
 * <textureNamespace>:<texturePathPrefix>/<stem>.
 */
package com.renlaza.speawaysdk.nexo;

/**
 * A rule for publishing the PNGs of one jar folder as Nexo items.
 *
 * @param outputYamlFileName file written in Nexo's {@code items/renlaza} folder
 * @param jarResourcePrefix  jar folder whose PNGs become items
 * @param material           material of every item
 * @param parentModel        parent model of every item
 * @param textureNamespace   namespace of the textures
 * @param texturePathPrefix  folder of the textures inside that namespace
 */
public record ItemFolderRule(
        String outputYamlFileName,
        String jarResourcePrefix,
        String material,
        String parentModel,
        String textureNamespace,
        String texturePathPrefix
) {

    /** {@code <textureNamespace>:<texturePathPrefix>/<stem>}. */
    public String textureIdForStem(String stem) {
        return textureNamespace + ":" + texturePathPrefix + "/" + stem;
    }
}
