// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.profile;

import java.net.URL;

/** The skin and cape of a profile. */
public interface PlayerTextures {
    /** The skin's texture URL, or null. */
    URL getSkin();
    void setSkin(URL skinUrl);
    boolean isEmpty();
}
