// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** A display entity (text, item, block). */
public interface Display extends Entity {
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);
    float getViewRange();
    void setViewRange(float range);

    /** How it turns to face the viewer. */
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
}
