// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandException;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.ChannelNotRegisteredException;
import org.bukkit.plugin.messaging.Messenger;
import standin.Link;
import standin.paper.dialog.DialogClicks;
import standin.paper.dialog.DialogViewer;

/**
 * An online player. Besides the Bukkit API it records what the client was shown and sent, and lets a
 * test act as the client: click slots, break and place blocks, move, press dialog buttons, send custom
 * clicks and plug-in messages. Those client actions run on the main thread.
 */
public final class PaperPlayer extends PaperEntity.PaperLiving implements Player, DialogViewer {
    private final String name;
    private final PaperProfile profile;
    private final Locale locale;
    private final Shown shown = new Shown();
    private final PaperPlayerInventory inventory;
    private final PaperInventory crafting;
    private final GameConnection connection = new GameConnection();
    private final Set<String> listening = ConcurrentHashMap.newKeySet();
    private final List<SentMessage> sentMessages = new ArrayList<>();
    private final List<String> clientActions = new ArrayList<>();
    private final List<String> resourcePacks = new ArrayList<>();
    private volatile List<String> sentCommands = List.of();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<UUID, Set<Plugin>> hiddenBy = new ConcurrentHashMap<>();
    private final Map<UUID, Set<Plugin>> shownBy = new ConcurrentHashMap<>();
    final Link.Proxy proxy;
    private volatile PaperInventoryView view;
    private volatile ItemStack cursor;
    private volatile boolean online = true;
    private volatile boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean flying;
    private boolean allowFlight;

    /** A plug-in message this player's connection carried to the client or proxy. */
    public record SentMessage(Plugin plugin, String channel, byte[] data) {
    }

    PaperPlayer(PaperServer server, String name, UUID id, PaperProfile profile, Locale locale, Location spawn, Link.Proxy proxy) {
        super(server, spawn, EntityType.PLAYER, id);
        this.name = name;
        this.profile = profile;
        this.locale = locale;
        this.proxy = proxy;
        this.inventory = new PaperPlayerInventory(server, this);
        this.crafting = new PaperInventory(server, InventoryType.CRAFTING, 5, Component.text("Crafting"), this, null);
    }

    // ---------------------------------------------------------------- identity

    @Override public String getName() { return name; }
    @Override public Component name() { return Component.text(name); }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public Locale locale() { return locale; }
    @Override public String getLocale() { return locale.toString().toLowerCase(Locale.ROOT); }
    @Override public PlayerProfile getPlayerProfile() { return profile; }
    /**
     * This is a made-up loopback address rather than the client's, with the port derived from the
     * UUID hash. For example, a hash of -123457 gives -123457 % 10000 = -3457, then abs gives
     * 3457, so the port is 53457.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress("127.0.0.1", 50000 + Math.abs(getUniqueId().hashCode() % 10000)); }
    @Override public PlayerGameConnection getConnection() { return connection; }
    @Override public PaperServer server() { return server; }
    @Override public Audience audience() { return this; }
    @Override public Shown shown() { return shown; }
    @Override public PlayerCommonConnection connection() { return connection; }
    @Override public Player player() { return this; }

    void setOffline() {
        online = false;
    }

    // ---------------------------------------------------------------- what the client is shown

    @Override public void sendMessage(Component message) { shown.message(message); }

    @SuppressWarnings("deprecation")
    @Override public void sendMessage(Identity source, Component message, net.kyori.adventure.audience.MessageType type) { sendMessage(message); }

    @Override public void sendMessage(Component message, ChatType.Bound boundChatType) { sendMessage(message); }
    @Override public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    @Override public void sendActionBar(Component message) { shown.actionBar(message); }
    @Override public void showTitle(Title title) { shown.title(title); }
    @Override public void playSound(Sound sound) { shown.sound(sound); }
    /**
     * Only the sound is recorded; the position given here is ignored, while Paper plays the sound
     * at that point.
     */
    @Override public void playSound(Sound sound, double x, double y, double z) { shown.sound(sound); }
    /**
     * The emitter is ignored and only the sound is recorded, whereas Paper plays the sound from
     * the emitter.
     */
    @Override public void playSound(Sound sound, Sound.Emitter emitter) { shown.sound(sound); }
    @Override public void showDialog(DialogLike dialog) { shown.dialog(dialog); }
    @Override public void closeDialog() { shown.closeDialog(); }

    @Override
    public synchronized void clientAction(String action) {
        clientActions.add(action);
    }

    /** What the client did by itself from dialog buttons (open_url:..., suggest_command:..., run_command during configuration). */
    public synchronized List<String> clientActions() {
        return List.copyOf(clientActions);
    }

    @Deprecated
    @Override
    public synchronized void setResourcePack(String url, String hash) {
        resourcePacks.add(url + (hash == null ? "" : " " + hash));
    }

    /**
     * Only the URL and hash are recorded and the prompt and force flag are dropped; Paper sends
     * the pack request to the client.
     */
    @Override
    public synchronized void setResourcePack(String url, byte[] hash, Component prompt, boolean force) {
        resourcePacks.add(url + (hash == null ? "" : " " + java.util.HexFormat.of().formatHex(hash)));
    }

    /** The resource packs sent ("url hash"). */
    public synchronized List<String> resourcePacks() {
        return List.copyOf(resourcePacks);
    }

    /** The last command list the client was sent (after PlayerCommandSendEvent). */
    public List<String> sentCommands() {
        return sentCommands;
    }

    @Override
    public void updateCommands() {
        server.checkMain("updateCommands");
        List<String> labels = new ArrayList<>(server.getCommandMap().visibleLabels(this));
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(this, labels);
        server.getPluginManager().callEvent(event);
        sentCommands = List.copyOf(new ArrayList<>(event.getCommands()));
    }

    @Override public void kick() { kick(Component.translatable("multiplayer.disconnect.kicked")); }

    /**
     * This goes straight to a KICKED quit without firing PlayerKickEvent, which Paper fires before
     * disconnecting. The kick message is recorded as an ordinary chat message.
     */
    @Override
    public void kick(Component message) {
        shown.message(message);
        server.quit(this, org.bukkit.event.player.PlayerQuitEvent.QuitReason.KICKED);
    }

    // ---------------------------------------------------------------- permissions

    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    @Override public boolean isPermissionSet(String name) { return permissions.containsKey(name.toLowerCase(Locale.ROOT)); }

    /** Grants (true) or denies (false) a permission; null removes the setting (stand-in's permission attachment). */
    public void setPermission(String permission, Boolean value) {
        if (value == null) permissions.remove(permission.toLowerCase(Locale.ROOT));
        else permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    /** Set value, else the registered permission's default, else op only. */
    @Override
    public boolean hasPermission(String name) {
        Boolean set = permissions.get(name.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        Permission perm = server.getPluginManager().getPermission(name);
        return perm != null ? perm.getDefault().getValue(op) : Permission.DEFAULT_PERMISSION.getValue(op);
    }

    @Override public boolean hasPermission(Permission perm) { return hasPermission(perm.getName()); }

    // ---------------------------------------------------------------- commands

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** The client types a command: like performCommand, but an exception is reported to the player as on Paper. */
    public boolean chatCommand(String line) {
        return server.call(() -> {
            try {
                return performCommand(line.startsWith("/") ? line.substring(1) : line);
            } catch (CommandException e) {
                PaperServer.LOG.log(java.util.logging.Level.SEVERE, e.getMessage(), e.getCause());
                sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
                return true;
            }
        });
    }

    // ---------------------------------------------------------------- plug-in messages

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        Messenger messenger = server.getMessenger();
        if (message.length > Messenger.MAX_MESSAGE_SIZE) {
            throw new IllegalArgumentException("Plugin message is too large (" + message.length + " bytes)");
        }
        if (!messenger.isOutgoingChannelRegistered(source, channel)) {
            throw new ChannelNotRegisteredException(channel);
        }
        String canonical = PaperMessenger.validateAndCorrectChannel(channel);
        if (!online) return;
        if (listening.contains(canonical) || canonical.equals("bungeecord:main")) {
            synchronized (this) {
                sentMessages.add(new SentMessage(source, channel, message.clone()));
            }
            if (proxy != null) {
                proxy.fromBackend(getUniqueId(), channel, message.clone());
            }
        }
    }

    /** Messages that went out (the client or proxy listens on the channel, or it is BungeeCord). */
    public synchronized List<SentMessage> sentPluginMessages() {
        return List.copyOf(sentMessages);
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Set.copyOf(listening);
    }

    /** The client (or the proxy for it) starts listening on channels: PlayerRegisterChannelEvent for each new one. */
    public void registerChannels(Collection<String> channels) {
        server.call(() -> {
            for (String c : channels) {
                if (listening.add(c)) {
                    server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(this, c));
                }
            }
            return null;
        });
    }

    /** A plug-in message from the client or proxy, handed to the incoming listeners on the main thread. */
    public void receivePluginMessage(String channel, byte[] data) {
        server.call(() -> {
            server.getMessenger().dispatchIncomingMessage(this, channel, data);
            return null;
        });
    }

    // ---------------------------------------------------------------- inventory

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR, 0) : cursor; }
    /**
     * The given stack is stored as it is, so later changes to it show on the cursor. Paper stores
     * a copy.
     */
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }
    /**
     * This is always false here; Paper reports whether the player is actually in a bed.
     */
    @Override public boolean isSleeping() { return false; }
    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * This sets the mode without firing PlayerGameModeChangeEvent, which Paper fires on a mode
     * change.
     */
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    /**
     * The body is empty here, while Paper resends the inventory contents to the client.
     */
    @Override public void updateInventory() { }

    @Override
    public InventoryView getOpenInventory() {
        PaperInventoryView v = view;
        return v != null ? v : new PaperInventoryView(this, crafting, inventory);
    }

    /** The open container window, or null (only the player's own inventory). */
    public InventoryView openView() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        server.checkMain("openInventory");
        if (!online) return null;
        if (inv == inventory) return null;
        if (view != null) close(InventoryCloseEvent.Reason.OPEN_NEW);
        PaperInventoryView next = new PaperInventoryView(this, inv, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(next);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        shown.closeDialog();
        view = next;
        if (inv instanceof PaperInventory p) p.viewers.add(this);
        return next;
    }

    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Closes the open window (InventoryCloseEvent) and any dialog, as the client does. */
    @Override
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        server.checkMain("closeInventory");
        shown.closeDialog();
        if (view != null) close(reason);
    }

    private void close(InventoryCloseEvent.Reason reason) {
        PaperInventoryView closing = view;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing, reason));
        if (view == closing) view = null;
        if (closing.getTopInventory() instanceof PaperInventory p) p.viewers.remove(this);
        if (cursor != null) {
            ItemStack c = cursor;
            cursor = null;
            Map<Integer, ItemStack> left = inventory.addItem(c);
            for (ItemStack l : left.values()) ((PaperWorld) getWorld()).dropItem(getLocation(), l);
        }
    }

    /** The client presses Escape on the open window. */
    public void closeWindow() {
        server.call(() -> {
            if (view != null) close(InventoryCloseEvent.Reason.PLAYER);
            return null;
        });
    }

    /**
     * The client clicks a raw slot of the open view (top inventory first, then the player's; -999
     * outside). Uncancelled LEFT/RIGHT clicks move items between slot and cursor, shift clicks move
     * the stack to the other inventory, a double click gathers similar stacks onto the cursor.
     * Returns the fired event.
     */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        return server.call(() -> {
            InventoryView v = getOpenInventory();
            InventoryType.SlotType slotType = v.getSlotType(rawSlot);
            ItemStack current = slotType == InventoryType.SlotType.OUTSIDE ? null : v.getItem(rawSlot);
            InventoryAction action = actionFor(click, current, cursor, slotType);
            InventoryClickEvent event = new InventoryClickEvent(v, slotType, rawSlot, click, action);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) apply(v, rawSlot, action);
            return event;
        });
    }

    private static boolean empty(ItemStack i) {
        return i == null || i.getType().isAir() || i.getAmount() <= 0;
    }

    private static InventoryAction actionFor(ClickType click, ItemStack current, ItemStack cursor, InventoryType.SlotType slotType) {
        if (slotType == InventoryType.SlotType.OUTSIDE) {
            if (empty(cursor)) return InventoryAction.NOTHING;
            return click == ClickType.RIGHT ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        switch (click) {
            case LEFT:
            case RIGHT:
                if (empty(cursor) && empty(current)) return InventoryAction.NOTHING;
                if (empty(cursor)) return click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                if (empty(current)) return click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                if (current.isSimilar(cursor)) return click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                return InventoryAction.SWAP_WITH_CURSOR;
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                return empty(current) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case DOUBLE_CLICK:
                return empty(cursor) ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            default:
                return InventoryAction.UNKNOWN;
        }
    }

    private void apply(InventoryView v, int rawSlot, InventoryAction action) {
        ItemStack current = v.getItem(rawSlot);
        switch (action) {
            case PICKUP_ALL -> { cursor = current; v.setItem(rawSlot, null); }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                ItemStack c = current.clone();
                c.setAmount(take);
                cursor = c;
                current.setAmount(current.getAmount() - take);
                v.setItem(rawSlot, current.getAmount() <= 0 ? null : current);
            }
            case PLACE_ALL -> {
                if (empty(current)) {
                    v.setItem(rawSlot, cursor);
                    cursor = null;
                } else {
                    int room = current.getMaxStackSize() - current.getAmount();
                    int move = Math.min(room, cursor.getAmount());
                    current.setAmount(current.getAmount() + move);
                    cursor.setAmount(cursor.getAmount() - move);
                    if (cursor.getAmount() <= 0) cursor = null;
                }
            }
            case PLACE_ONE -> {
                if (empty(current)) {
                    ItemStack one = cursor.clone();
                    one.setAmount(1);
                    v.setItem(rawSlot, one);
                } else if (current.getAmount() < current.getMaxStackSize()) {
                    current.setAmount(current.getAmount() + 1);
                } else {
                    return;
                }
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() <= 0) cursor = null;
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack c = cursor;
                cursor = current;
                v.setItem(rawSlot, c);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory from = v.getInventory(rawSlot);
                Inventory to = from == v.getTopInventory() ? v.getBottomInventory() : v.getTopInventory();
                if (to == crafting) return;
                v.setItem(rawSlot, null);
                Map<Integer, ItemStack> left = to.addItem(current);
                if (!left.isEmpty()) v.setItem(rawSlot, left.get(0));
            }
            case COLLECT_TO_CURSOR -> {
                // Similar stacks of the whole window (top first) fill the cursor up to a full stack.
                for (int raw = 0; raw < v.countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); raw++) {
                    ItemStack i = v.getItem(raw);
                    if (empty(i) || !i.isSimilar(cursor)) continue;
                    int move = Math.min(i.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                    cursor.setAmount(cursor.getAmount() + move);
                    i.setAmount(i.getAmount() - move);
                    v.setItem(raw, i.getAmount() <= 0 ? null : i);
                }
            }
            case DROP_ALL_CURSOR -> {
                ((PaperWorld) getWorld()).dropItem(getLocation(), cursor);
                cursor = null;
            }
            case DROP_ONE_CURSOR -> {
                ItemStack one = cursor.clone();
                one.setAmount(1);
                ((PaperWorld) getWorld()).dropItem(getLocation(), one);
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() <= 0) cursor = null;
            }
            default -> { }
        }
    }

    /** The client drags the cursor stack over raw slots (the map gives each slot's resulting item). */
    public InventoryDragEvent drag(Map<Integer, ItemStack> slots, ItemStack newCursor, boolean right) {
        return server.call(() -> {
            InventoryView v = getOpenInventory();
            ItemStack old = cursor;
            InventoryDragEvent event = new InventoryDragEvent(v, newCursor, old == null ? new ItemStack(Material.AIR, 0) : old, right, new HashMap<>(slots));
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                for (Map.Entry<Integer, ItemStack> e : slots.entrySet()) v.setItem(e.getKey(), e.getValue());
                setItemOnCursor(event.getCursor());
            }
            return event;
        });
    }

    /** The client drops the held stack: PlayerDropItemEvent; cancelled puts it back. */
    public PlayerDropItemEvent dropHeld() {
        return server.call(() -> {
            ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
            if (held == null) return null;
            inventory.setItem(inventory.getHeldItemSlot(), null);
            org.bukkit.entity.Item drop = ((PaperWorld) getWorld()).dropItem(getLocation(), held);
            PlayerDropItemEvent event = new PlayerDropItemEvent(this, drop);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                drop.remove();
                inventory.setItem(inventory.getHeldItemSlot(), held);
            }
            return event;
        });
    }

    // ---------------------------------------------------------------- world actions

    /** The client breaks a block: BlockBreakEvent; uncancelled, the block becomes air. */
    public BlockBreakEvent breakBlock(Block block) {
        return server.call(() -> {
            BlockBreakEvent event = new BlockBreakEvent(block, this);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) block.setType(Material.AIR);
            return event;
        });
    }

    /** The client places the material at the block (against the block below): BlockPlaceEvent; cancelled or !canBuild reverts. */
    public BlockPlaceEvent placeBlock(Block block, Material type) {
        return server.call(() -> {
            BlockState replaced = block.getState();
            ItemStack hand = inventory.getItemInMainHand();
            block.setType(type);
            BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), hand, this, true, EquipmentSlot.HAND);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled() || !event.canBuild()) replaced.update(true);
            return event;
        });
    }

    /** A click on a block or the air; a right click fires once per hand (HAND, then OFF_HAND). Returns the events. */
    public List<PlayerInteractEvent> interact(Action action, Block block, BlockFace face) {
        return server.call(() -> {
            List<PlayerInteractEvent> events = new ArrayList<>();
            List<EquipmentSlot> hands = action.isRightClick() ? List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND) : List.of(EquipmentSlot.HAND);
            for (EquipmentSlot hand : hands) {
                ItemStack item = hand == EquipmentSlot.HAND ? inventory.getItem(inventory.getHeldItemSlot()) : inventory.getItem(40);
                PlayerInteractEvent event = new PlayerInteractEvent(this, action, item, block, face, hand);
                server.getPluginManager().callEvent(event);
                events.add(event);
            }
            return events;
        });
    }

    /** A right click on an entity, once per hand. */
    public List<PlayerInteractEntityEvent> interactEntity(Entity entity) {
        return server.call(() -> {
            List<PlayerInteractEntityEvent> events = new ArrayList<>();
            for (EquipmentSlot hand : List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND)) {
                PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(this, entity, hand);
                server.getPluginManager().callEvent(event);
                events.add(event);
            }
            return events;
        });
    }

    /** The client walks to a location: PlayerMoveEvent; uncancelled, the player ends where the event says. */
    public PlayerMoveEvent move(Location to) {
        return server.call(() -> {
            Location target = to.clone();
            if (target.getWorld() == null) target.setWorld(getWorld());
            PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), target);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && event.getTo() != null) moveTo(event.getTo());
            return event;
        });
    }

    /** Fires PlayerTeleportEvent; uncancelled, moves there (PlayerChangedWorldEvent on a world change). Main thread only. */
    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        server.checkMain("teleport");
        if (!online || isDead()) return false;
        Location target = location.clone();
        if (target.getWorld() == null) target.setWorld(getWorld());
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target, cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        org.bukkit.World from = getWorld();
        if (view != null) close(InventoryCloseEvent.Reason.TELEPORT);
        moveTo(event.getTo());
        if (from != getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    @Override public boolean isFlying() { return flying; }
    /**
     * There is no check on allowFlight here; Paper throws IllegalArgumentException when flying is
     * set to true while flight is not allowed.
     */
    @Override public void setFlying(boolean value) { flying = value; }
    /**
     * Turning flight off leaves the flying flag as it is here, while Paper also stops the player
     * flying.
     */
    @Override public void setAllowFlight(boolean flight) { allowFlight = flight; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    // ---------------------------------------------------------------- visibility

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        // There is no check for the player hiding itself, so canSee(this) can become false. Paper
        // ignores a player hiding itself.
        shownBy.getOrDefault(entity.getUniqueId(), new LinkedHashSet<>()).remove(plugin);
        hiddenBy.computeIfAbsent(entity.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        Set<Plugin> hidden = hiddenBy.get(entity.getUniqueId());
        if (hidden != null) hidden.remove(plugin);
        shownBy.computeIfAbsent(entity.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    /** Visible by default unless a plug-in hid it; not visible by default unless a plug-in showed it. */
    @Override
    public boolean canSee(Entity entity) {
        if (entity.isVisibleByDefault()) {
            Set<Plugin> hidden = hiddenBy.get(entity.getUniqueId());
            return hidden == null || hidden.isEmpty();
        }
        Set<Plugin> shownSet = shownBy.get(entity.getUniqueId());
        return shownSet != null && !shownSet.isEmpty();
    }

    @Override public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }
    @Override public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }
    @Override public boolean canSee(Player player) { return canSee((Entity) player); }

    // ---------------------------------------------------------------- dialogs

    /** The dialog on screen, or null. */
    public DialogLike openDialog() {
        return shown.openDialog();
    }

    /** Presses button number i (screen order) with these input values (missing ones keep their initial values). */
    public void pressButton(int index, Map<String, ?> values) {
        server.call(() -> {
            DialogClicks.press(this, index, values);
            return null;
        });
    }

    /** Presses the button whose plain label is exactly this (the exit button too). */
    public void pressButton(String label, Map<String, ?> values) {
        server.call(() -> {
            DialogClicks.press(this, label, values);
            return null;
        });
    }

    public void pressExit(Map<String, ?> values) {
        server.call(() -> {
            DialogClicks.pressExit(this, values);
            return null;
        });
    }

    /** Escape on the dialog; false when it cannot be closed so. */
    public boolean pressEscape() {
        return server.call(() -> DialogClicks.escape(this));
    }

    /** The client sends a custom click from its game connection (e.g. a text click), on the main thread. */
    public PlayerCustomClickEvent customClick(Key key, Map<String, Object> values, BinaryTagHolder additions) {
        return server.call(() -> DialogClicks.fireCustom(this, key, values, additions));
    }

    /** The player's game-phase connection. */
    final class GameConnection implements PlayerGameConnection {
        @Override public Player getPlayer() { return PaperPlayer.this; }
        @Override public void disconnect(Component component) { kick(component); }
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + "}";
    }
}
