// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An event about a block. */
public abstract class BlockEvent extends Event {

    protected BlockEvent(Block theBlock) {
        super();
        this.block = theBlock;
    }

    protected Block block;

    

    public final Block getBlock() {
        return block;
    }
}
