// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package com.destroystokyo.paper.profile;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/** A player's game profile (Paper view): id, name and properties; textures come from the textures property. */
public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    UUID getId();
    UUID setId(UUID uuid);
    String setName(String name);
    Set<ProfileProperty> getProperties();
    boolean hasProperty(String property);
    void setProperty(ProfileProperty property);
    void setProperties(Collection<ProfileProperty> properties);
    boolean removeProperty(String property);
    void clearProperties();
    boolean hasTextures();
}
