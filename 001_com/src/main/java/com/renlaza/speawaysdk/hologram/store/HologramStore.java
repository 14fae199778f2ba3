/*
 * Where the hologram records are kept. The platform reads them all when it spawns its holograms.
 */
package com.renlaza.speawaysdk.hologram.store;

import java.io.IOException;
import java.util.List;

public interface HologramStore {

    List<HologramRecord> loadAll() throws IOException;
}
