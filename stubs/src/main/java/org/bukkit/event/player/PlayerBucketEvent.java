// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player empties or fills a bucket. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    protected final Block block;
    protected final Block blockClicked;
    protected final BlockFace blockFace;
    protected final Material bucket;
    protected final ItemStack itemInHand;
    protected final EquipmentSlot hand;

    protected PlayerBucketEvent(Player who, Block block, Block blockClicked, BlockFace blockFace, Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(who);
        this.block = block;
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
        this.itemInHand = itemInHand;
        this.hand = hand;
    }

    public Block getBlock() {
        return block;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    public Material getBucket() {
        return bucket;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * This stub returns the same final item as getItemInHand and has no setter. In Bukkit,
     * getItemStack is the item left in the hand after the bucket is used, and listeners can
     * replace it with setItemStack.
     */
    public ItemStack getItemStack() { return itemInHand; }
}
