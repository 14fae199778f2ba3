// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** A plug-in's name, version and dependencies. */
public interface PluginMeta {
    String getName();
    String getMainClass();
    String getVersion();
    String getDescription();
    List<String> getAuthors();
    List<String> getPluginDependencies();
    List<String> getPluginSoftDependencies();
    String getAPIVersion();
    String getDisplayName();
}
