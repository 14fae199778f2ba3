/*
 * Keeps one hotbar profile per player UUID in memory and uses it in two ways: apply copies each
 * bound item into its slot, and handleInteract runs the bound handler when the player clicks. Both
 * read the same concurrent map that setProfile and clearProfile change. A profile set after apply
 * does not reach the inventory until apply is called again. A click counts only when the held slot
 * is bound and available, the click kind matches, and the held item is still the bound one.
 */
package com.renlaza.speawaysdk.hotbar.impl;

import com.renlaza.speawaysdk.hotbar.HotbarActionType;
import com.renlaza.speawaysdk.hotbar.HotbarBinding;
import com.renlaza.speawaysdk.hotbar.HotbarProfile;
import com.renlaza.speawaysdk.hotbar.HotbarProfileManager;
import com.renlaza.speawaysdk.item.impl.NexoItemResolver;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Simple in-memory implementation of {@link HotbarProfileManager}.
 * Thread-safe; backed by a ConcurrentHashMap.
 *
 */
public final class SimpleHotbarProfileManager implements HotbarProfileManager {

    /**
     * ConcurrentHashMap rejects null keys and values, so setProfile with a null profile throws
     * NullPointerException instead of clearing; use clearProfile for that.
     */
    private final Map<UUID, HotbarProfile> profiles = new ConcurrentHashMap<>();

    @Override
    public void setProfile(UUID playerUuid, HotbarProfile profile) {
        profiles.put(playerUuid, profile);
    }

    @Override
    public Optional<HotbarProfile> getProfile(UUID playerUuid) {
        // get returns null for an unknown player, and ofNullable turns that into an empty
        // Optional.
        return Optional.ofNullable(profiles.get(playerUuid));
    }

    @Override
    public void clearProfile(UUID playerUuid) {
        profiles.remove(playerUuid);
    }

    @Override
    public void apply(Player player) {
        HotbarProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) return;

        for (HotbarBinding binding : profile.bindings()) {
            // Unavailable slots are skipped, which leaves whatever item the player already has
            // there.
            if (!profile.isSlotAvailable(player, binding.slot())) continue;
            player.getInventory().setItem(binding.slot(), binding.item());
        }
    }

    /**
     * Calls the appropriate binding handler if the player triggered a matching
     * PlayerInteractEvent. Cancels the event if handled.
     *
     * <p>Register this on PlayerInteractEvent in your plugin listener:</p>
     * <pre>{@code
     * @EventHandler
     * public void onInteract(PlayerInteractEvent e) {
     *     if (!manager.handleInteract(e)) {
     *         // fall through to other plugin logic
     *     }
     * }
     * }</pre>
     *
     * @return true if the event was handled by Renlaza
     */
    @Override
    public boolean handleInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return false;
        Player player = event.getPlayer();
        HotbarProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) return false;

        // Only the slot selected at click time is looked up, so bindings on other slots never fire
        // from this click.
        int currentSlot = player.getInventory().getHeldItemSlot();
        HotbarBinding binding = profile.bindingAt(currentSlot);

        if (binding == null || !profile.isSlotAvailable(player, currentSlot)) return false;
        if (!matches(binding.actionType(), event.getAction())) return false;

        // Only fire when the item in hand still matches the bound item
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty hand is rejected before any comparison, so an AIR stack never reaches
        // isSameItem.
        if (held.getType() == Material.AIR || !isSameItem(held, binding.item())) return false;

        binding.handler().accept(player);
        // The event is cancelled after the handler runs, which stops the default interaction, such
        // as placing the held block on RIGHT_CLICK_BLOCK.
        event.setCancelled(true);
        return true;
    }

    /**
     * Returns true when two items are similar, or have the same type and
     * resolve to the same Nexo item id.
     */
    static boolean isSameItem(ItemStack a, ItemStack b) {
        if (a.isSimilar(b)) return true;
        // Materials must match before Nexo ids are compared, so items with equal ids but different
        // types are not the same.
        if (a.getType() != b.getType()) return false;
        Optional<String> idA = NexoItemResolver.idFromItem(a);
        Optional<String> idB = NexoItemResolver.idFromItem(b);
        // When both ids are absent the result is false, even though two empty Optionals are equal,
        // because isPresent is checked first.
        return idA.isPresent() && idA.equals(idB);
    }

    /**
     * @return true when the given Bukkit action corresponds to the requested HotbarActionType
     */
        private static boolean matches(HotbarActionType type, Action action) {
            // There is no default branch, so a new HotbarActionType constant fails to compile here
            // until it gets a case; Action.PHYSICAL matches none of the types.
            return switch (type) {
                case RIGHT_CLICK -> action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
                case LEFT_CLICK  -> action == Action.LEFT_CLICK_AIR  || action == Action.LEFT_CLICK_BLOCK;
                case ANY_CLICK   -> action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK
                                 || action == Action.LEFT_CLICK_AIR  || action == Action.LEFT_CLICK_BLOCK;
            };
        }
}
