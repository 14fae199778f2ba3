/*
 * Builds the island inventory menus and wires each clickable slot to an island command, a typed
 * /island command or an asynchronous engine call. The main panel leads to the members, settings,
 * upgrades, tasks and leaderboard menus, and most of those have a back slot that returns to it.
 * Asynchronous results from mode lookups, settings updates, purchases, task progress and the
 * leaderboard pass through run(Runnable), so menus are built and opened on the server's main
 * thread. Settings and upgrades reopen themselves with an IslandView built from the returned data,
 * so the menu shows the state after each change.
 */
package com.renlaza.speawaysdk.island.internal.gui;

import com.renlaza.speawaysdk.gui.ConfirmMenu;
import com.renlaza.speawaysdk.gui.GuiFactory;
import com.renlaza.speawaysdk.gui.Menu;
import com.renlaza.speawaysdk.gui.PaginatedMenu;
import com.renlaza.speawaysdk.gui.impl.TriumphGuiFactory;
import com.renlaza.speawaysdk.island.api.IslandPermission;
import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.IslandSettings;
import com.renlaza.speawaysdk.island.api.IslandTemplate;
import com.renlaza.speawaysdk.island.api.LeaderboardEntry;
import com.renlaza.speawaysdk.island.api.task.TaskDefinition;
import com.renlaza.speawaysdk.island.api.task.TaskProgress;
import com.renlaza.speawaysdk.island.api.task.TaskType;
import com.renlaza.speawaysdk.island.api.upgrade.UpgradeDefinition;
import com.renlaza.speawaysdk.island.internal.IslandEngine;
import com.renlaza.speawaysdk.island.internal.IslandMessages;
import com.renlaza.speawaysdk.island.internal.IslandView;
import com.renlaza.speawaysdk.island.internal.RegisteredMode;
import com.renlaza.speawaysdk.island.internal.command.IslandCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/**
 * The island menus built on the SDK {@code GuiFactory}: island creation,
 * the main panel, members, settings, upgrades, tasks, the leaderboard and
 * confirmation dialogs. Member actions are run as island commands; the
 * settings and upgrade menus are reopened with fresh data after each
 * change.
 */
public final class IslandMenus {

  // Role ladders a permission cycles through; management permissions skip
  // VISITOR and COOP.
  private static final IslandRole[] WORLD_ROLES = {
      IslandRole.VISITOR, IslandRole.COOP, IslandRole.MEMBER, IslandRole.CO_OWNER, IslandRole.OWNER
  };
  private static final IslandRole[] MANAGEMENT_ROLES = {
      IslandRole.MEMBER, IslandRole.CO_OWNER, IslandRole.OWNER
  };

  private final IslandEngine engine;
  private final IslandCommand command;
  private final IslandMessages messages;
  /**
   * Every menu in this class is created through this one factory instance.
   */
  private final GuiFactory gui = new TriumphGuiFactory();

  public IslandMenus(@NotNull IslandEngine engine, @NotNull IslandCommand command) {
    this.engine = engine;
    this.command = command;
    // Cached once at construction; every title, name and lore line below is looked up through it.
    this.messages = engine.messages();
  }

  // --- main panel ---------------------------------------------------------

  public void main(@NotNull Player player, @NotNull IslandView island) {
    // Three rows give 27 slots: the info item sits in the top-centre slot 4 and the actions use
    // the middle row, 10 to 16.
    Menu menu = gui.createMenu(messages.raw("menu.main.title"), 3);
    menu.fill(filler());
    // The info item has an empty handler, so clicking it does nothing; the placeholders carry
    // name, level, member count, member limit and protection radius.
    menu.slot(4, item(Material.GRASS_BLOCK, "menu.main.info", "menu.main.info-lore",
        IslandMessages.p("name", island.name()), IslandMessages.p("level", island.level()),
        IslandMessages.p("members", island.members().size()), IslandMessages.p("limit", island.memberLimit()),
        IslandMessages.p("radius", island.protectionRadius())), e -> {});

    // The menu is closed before the home command runs for this island's game mode.
    menu.slot(10, item(Material.RED_BED, "menu.main.home", "menu.main.home-lore"), e -> {
      player.closeInventory();
      command.home(player, island.gameModeId());
    });
    menu.slot(11, item(Material.PLAYER_HEAD, "menu.main.members", "menu.main.members-lore"), e -> members(player, island));
    menu.slot(12, item(Material.COMPARATOR, "menu.main.settings", "menu.main.settings-lore"), e -> settings(player, island));
    menu.slot(13, item(Material.EXPERIENCE_BOTTLE, "menu.main.upgrades", "menu.main.upgrades-lore"), e -> upgrades(player, island));
    menu.slot(14, item(Material.WRITABLE_BOOK, "menu.main.tasks", "menu.main.tasks-lore"), e -> tasks(player, island));
    menu.slot(15, item(Material.GOLD_INGOT, "menu.main.top", "menu.main.top-lore"), e -> top(player, island.gameModeId()));
    menu.slot(16, item(Material.BEACON, "menu.main.level", "menu.main.level-lore"), e -> {
      player.closeInventory();
      // Dispatched as if the player had typed /island level, rather than calling the engine
      // directly.
      player.performCommand("island level");
    });
    menu.open(player);
  }

  // --- create -------------------------------------------------------------

  public void create(@NotNull Player player, @NotNull String modeId) {
    RegisteredMode mode = engine.requireMode(modeId);
    Menu menu = gui.createMenu(messages.raw("menu.create.title"), 3);
    menu.fill(filler());
    // Templates fill the middle row from 10 to 16, so at most seven are shown and any later ones
    // are dropped by the break.
    int slot = 10;
    for (IslandTemplate template : mode.provider().templates()) {
      if (slot > 16) break;
      // An empty permission string means no permission is needed; locked templates are still
      // shown, but their lore line differs and clicking only sends the no-permission error.
      boolean allowed = template.permission().isEmpty() || player.hasPermission(template.permission());
      ItemStack item = decorate(template.icon(), template.displayName(),
          withLine(template.description(), messages.component(allowed ? "menu.create.click" : "menu.create.locked")));
      // allowed and template are fresh per iteration, so each lambda keeps its own template even
      // though slot is incremented after use.
      menu.slot(slot++, item, e -> {
        if (!allowed) {
          messages.send(player, "error.no-permission");
          return;
        }
        player.closeInventory();
        command.create(player, modeId, template.id());
      });
    }
    // Mode selector on the bottom row when several modes exist.
    List<RegisteredMode> modes = new ArrayList<>(engine.modes());
    // The bottom row, slots 18 to 26, lists up to nine modes, with the current mode marked by a
    // different lore line.
    if (modes.size() > 1) {
      int modeSlot = 18;
      for (RegisteredMode other : modes) {
        if (modeSlot > 26) break;
        ItemStack item = decorate(other.provider().icon(), other.provider().displayName(),
            List.of(messages.component(other.id().equals(modeId) ? "menu.create.mode-current" : "menu.create.mode-switch")));
        // Selecting a mode looks up the player's island in that mode; if one exists its main panel
        // opens, otherwise the create menu for that mode opens.
        menu.slot(modeSlot++, item, e -> {
          command.selectMode(player, other.id());
          engine.ops().findOf(player.getUniqueId(), other.id())
              .whenComplete((opt, err) -> run(() -> {
                if (err != null) {
                  messages.sendError(player, err);
                  return;
                }
                if (opt.isPresent()) {
                  main(player, engine.view(opt.get()));
                } else {
                  create(player, other.id());
                }
              }));
        });
      }
    }
    menu.open(player);
  }

  // --- members ------------------------------------------------------------

  public void members(@NotNull Player player, @NotNull IslandView island) {
    // Four rows give 36 slots: page content fills the first 27 and the bottom row holds previous
    // at 30, back at 31 and next at 32.
    PaginatedMenu menu = gui.createPaged(messages.raw("menu.members.title"), 4);
    menu.pageSize(27);
    menu.previousPageSlot(30, item(Material.ARROW, "menu.previous", null));
    menu.nextPageSlot(32, item(Material.ARROW, "menu.next", null));
    menu.slot(31, item(Material.BARRIER, "menu.back", null), e -> main(player, island));

    // Members are added first in the map's iteration order, then coops; clicking a member opens
    // its action menu.
    for (Map.Entry<UUID, IslandRole> entry : island.members().entrySet()) {
      UUID member = entry.getKey();
      String name = name(member);
      ItemStack head = head(member, messages.component("menu.members.entry", IslandMessages.p("player", name)),
          messages.components("menu.members.entry-lore", IslandMessages.p("role", roleName(entry.getValue()))));
      menu.addItem(head, e -> memberActions(player, island, member, name));
    }
    for (UUID coop : island.coops()) {
      String name = name(coop);
      ItemStack head = head(coop, messages.component("menu.members.entry", IslandMessages.p("player", name)),
          messages.components("menu.members.entry-lore", IslandMessages.p("role", roleName(IslandRole.COOP))));
      menu.addItem(head, e -> {
        // Coop entries react only to a right click, which closes the menu and runs uncoop by name;
        // other clicks do nothing.
        if (e.getClick() == ClickType.RIGHT) {
          player.closeInventory();
          player.performCommand("island uncoop " + name);
        }
      });
    }
    menu.open(player);
  }

  private void memberActions(Player player, IslandView island, UUID member, String name) {
    Menu menu = gui.createMenu(messages.raw("menu.member.title").replace("<player>", name), 3);
    menu.fill(filler());
    // The role comes from the IslandView snapshot passed in: MEMBER gets promote, CO_OWNER gets
    // demote, any other role gets nothing in slot 11.
    IslandRole role = island.roleOf(member);
    if (role == IslandRole.MEMBER) {
      menu.slot(11, item(Material.LIME_DYE, "menu.member.promote", null), e -> run(player, "promote " + name));
    } else if (role == IslandRole.CO_OWNER) {
      menu.slot(11, item(Material.GRAY_DYE, "menu.member.demote", null), e -> run(player, "demote " + name));
    }
    // The owner gets neither kick nor transfer; every other role gets both.
    if (role != IslandRole.OWNER) {
      menu.slot(13, item(Material.IRON_DOOR, "menu.member.kick", null), e -> run(player, "kick " + name));
      menu.slot(15, item(Material.NETHER_STAR, "menu.member.transfer", null), e -> run(player, "transfer " + name));
    }
    menu.slot(22, item(Material.BARRIER, "menu.back", null), e -> members(player, island));
    menu.open(player);
  }

  /**
   * Each member action closes the menu and runs "island <action> <name>" as the player, using the
   * resolved display name.
   */
  private void run(Player player, String command) {
    player.closeInventory();
    player.performCommand("island " + command);
  }

  // --- settings -----------------------------------------------------------

  public void settings(@NotNull Player player, @NotNull IslandView island) {
    // Five rows: toggles at 2 and 6, a permission grid from 9 to 35 (three rows, 27 permissions at
    // most) and back at 40.
    Menu menu = gui.createMenu(messages.raw("menu.settings.title"), 5);
    menu.fill(filler());
    IslandSettings settings = island.settings();

    // The flip reads from the settings passed to the operator, not the snapshot captured when the
    // menu was drawn.
    menu.slot(2, toggle(Material.OAK_DOOR, "menu.settings.open", settings.open()),
        e -> change(player, island, s -> s.withOpen(!s.open())));
    menu.slot(6, toggle(Material.IRON_SWORD, "menu.settings.pvp", settings.pvp()),
        e -> change(player, island, s -> s.withPvp(!s.pvp())));

    int slot = 9;
    for (IslandPermission permission : IslandPermission.values()) {
      if (slot > 35) break;
      // Captured when the menu is built; the ladder step on click starts from this value.
      IslandRole current = settings.requiredRole(permission);
      ItemStack item = item(permissionIcon(permission), "permission." + key(permission.name()),
          "menu.settings.permission-lore", IslandMessages.p("role", roleName(current)));
      menu.slot(slot++, item, e -> {
        // Left click moves one role up the ladder, right click one down (wrapping).
        IslandRole[] order = permission.isManagement() ? MANAGEMENT_ROLES : WORLD_ROLES;
        int idx = 0;
        for (int i = 0; i < order.length; i++) if (order[i] == current) idx = i;
        // Left adds 1 and right adds length-1, so both wrap. With WORLD_ROLES and MEMBER at index
        // 2, left gives (2+1)%5=3, CO_OWNER, and right gives (2+4)%5=1, COOP; OWNER left gives
        // 5%5=0, VISITOR. A role missing from the ladder leaves idx at 0, so on the management
        // ladder left gives CO_OWNER and right gives OWNER.
        IslandRole next = order[(idx + (e.isRightClick() ? order.length - 1 : 1)) % order.length];
        change(player, island, s -> s.withPermission(permission, next));
      });
    }
    menu.slot(40, item(Material.BARRIER, "menu.back", null), e -> main(player, island));
    menu.open(player);
  }

  /**
   * Sends the update with the player's id; on failure the error is reported and the menu closed,
   * and on success the settings menu reopens from the returned island. Both outcomes run on the
   * main thread.
   */
  private void change(Player player, IslandView island, UnaryOperator<IslandSettings> change) {
    engine.apiFacade().updateSettings(island.id(), player.getUniqueId(), change)
        .whenComplete((result, err) -> run(() -> {
          if (err != null) {
            messages.sendError(player, err);
            player.closeInventory();
            return;
          }
          settings(player, engine.view(((IslandView) result).data()));
        }));
  }

  // --- upgrades -----------------------------------------------------------

  public void upgrades(@NotNull Player player, @NotNull IslandView island) {
    // Definitions are per game mode; the layout matches the members menu: 27 per page, with
    // previous, back and next at 30, 31 and 32.
    List<UpgradeDefinition> definitions = engine.upgradeOps().definitions(island.gameModeId());
    PaginatedMenu menu = gui.createPaged(messages.raw("menu.upgrades.title"), 4);
    menu.pageSize(27);
    menu.previousPageSlot(30, item(Material.ARROW, "menu.previous", null));
    menu.nextPageSlot(32, item(Material.ARROW, "menu.next", null));
    menu.slot(31, item(Material.BARRIER, "menu.back", null), e -> main(player, island));

    // With no definitions, a placeholder with an empty handler fills slot 13.
    if (definitions.isEmpty()) {
      menu.slot(13, item(Material.STRUCTURE_VOID, "menu.upgrades.none", null), e -> {
      });
    }
    for (UpgradeDefinition definition : definitions) {
      // level >= maxLevel counts as maxed, so a level above the maximum shows as maxed too.
      int level = island.upgradeLevel(definition.id());
      boolean maxed = level >= definition.maxLevel();
      // The description is copied so the status lines are not appended to the definition's own
      // list.
      List<Component> lore = new ArrayList<>(definition.description());
      lore.addAll(messages.components(maxed ? "menu.upgrades.maxed-lore" : "menu.upgrades.entry-lore",
          IslandMessages.p("level", level), IslandMessages.p("max", definition.maxLevel()),
          IslandMessages.p("price", maxed ? "-" : engine.upgradeOps().formatPrice(definition.price().applyAsDouble(level + 1)))));
      menu.addItem(decorate(definition.icon(), definition.displayName(), lore), e -> {
        // Clicks on maxed upgrades are ignored; level is the value from when the menu was drawn,
        // so the message reports level+1.
        if (maxed) return;
        engine.upgradeOps().purchase(player, island.id(), definition.id())
            .whenComplete((r, err) -> run(() -> {
              if (err != null) {
                messages.sendError(player, err);
                player.closeInventory();
                return;
              }
              messages.send(player, "upgrade.bought", IslandMessages.p("level", level + 1));
              // The menu is rebuilt from the island returned by the purchase, so levels and prices
              // update.
              upgrades(player, engine.view(r.data()));
            }));
      });
    }
    menu.open(player);
  }

  // --- tasks --------------------------------------------------------------

  public void tasks(@NotNull Player player, @NotNull IslandView island) {
    // Progress is loaded first and the whole menu is built inside the callback; on error only a
    // message is sent and no menu opens.
    engine.taskOps().progress(island.id()).whenComplete((progressMap, err) -> run(() -> {
      if (err != null) {
        messages.sendError(player, err);
        return;
      }
      List<TaskDefinition> definitions = engine.taskOps().definitions(island.gameModeId());
      // Six rows give 54 slots: 45 for tasks, with previous, back and next at 48, 49 and 50 on the
      // bottom row.
      PaginatedMenu menu = gui.createPaged(messages.raw("menu.tasks.title"), 6);
      menu.pageSize(45);
      menu.previousPageSlot(48, item(Material.ARROW, "menu.previous", null));
      menu.nextPageSlot(50, item(Material.ARROW, "menu.next", null));
      menu.slot(49, item(Material.BARRIER, "menu.back", null), e -> main(player, island));

      if (definitions.isEmpty()) {
        menu.slot(22, item(Material.STRUCTURE_VOID, "menu.tasks.none", null), e -> {
        });
      }
      for (TaskDefinition definition : definitions) {
        // A task with no stored progress is treated as empty progress under its own id.
        TaskProgress p = progressMap.getOrDefault(definition.id(), TaskProgress.empty(definition.id()));
        // maxCompletions of 0 or less never counts as done; with a limit of 3, three completions
        // mark it done.
        boolean done = definition.maxCompletions() > 0 && p.completions() >= definition.maxCompletions();
        List<Component> lore = new ArrayList<>(definition.description());
        lore.addAll(messages.components(done ? "menu.tasks.done-lore" : "menu.tasks.entry-lore",
            IslandMessages.p("progress", definition.type() == TaskType.ISLAND_LEVEL ? island.level() : p.progress()),
            IslandMessages.p("goal", definition.goal()), IslandMessages.p("completions", p.completions())));
        // Only item-submission and island-level tasks accept clicks, and only while not done; done
        // tasks show a lime pane in place of their icon.
        boolean submittable = definition.type() == TaskType.SUBMIT_ITEMS || definition.type() == TaskType.ISLAND_LEVEL;
        if (submittable && !done) {
          lore.add(messages.component("menu.tasks.submit"));
        }
        menu.addItem(decorate(done ? new ItemStack(Material.LIME_STAINED_GLASS_PANE) : definition.icon(),
            definition.displayName(), lore), e -> {
          if (submittable && !done) {
            try {
              // submit answers synchronously: true reopens this menu, which fetches progress
              // again; false sends the loading message; a RuntimeException is reported to the
              // player.
              if (engine.taskOps().submit(player, island.id(), definition.id())) {
                tasks(player, island);
              } else {
                messages.send(player, "task.loading");
              }
            } catch (RuntimeException ex) {
              messages.sendError(player, ex);
            }
          }
        });
      }
      menu.open(player);
    }));
  }

  // --- top ----------------------------------------------------------------

  public void top(@NotNull Player player, @NotNull String modeId) {
    // Asks for ten entries; an error only sends a message.
    engine.ops().top(modeId, 10).whenComplete((entries, err) -> run(() -> {
      if (err != null) {
        messages.sendError(player, err);
        return;
      }
      Menu menu = gui.createMenu(messages.raw("menu.top.title"), 3);
      menu.fill(filler());
      // Eleven slots form a pyramid: rank one at 4, then 12 to 14 and 19 to 25. The loop stops at
      // whichever runs out first, so with ten entries slot 25 stays filler.
      int[] slots = {4, 12, 13, 14, 19, 20, 21, 22, 23, 24, 25};
      for (int i = 0; i < entries.size() && i < slots.length; i++) {
        LeaderboardEntry entry = entries.get(i);
        ItemStack head = head(entry.owner(),
            messages.component("menu.top.entry", IslandMessages.p("rank", entry.rank()), IslandMessages.p("name", entry.name())),
            messages.components("menu.top.entry-lore", IslandMessages.p("level", entry.level()), IslandMessages.p("points", entry.points())));
        // Leaderboard heads are display only.
        menu.slot(slots[i], head, e -> {
        });
      }
      menu.open(player);
    }));
  }

  // --- confirm ------------------------------------------------------------

  public void confirm(@NotNull Player player, @NotNull String titleKey, @NotNull Runnable onConfirm) {
    ConfirmMenu confirmMenu = gui.createConfirm(messages.raw(titleKey));
    confirmMenu.confirmItem(item(Material.LIME_CONCRETE, "menu.confirm.accept", null));
    confirmMenu.cancelItem(item(Material.RED_CONCRETE, "menu.confirm.cancel", null));
    // Closing before running the callback means a menu the callback opens is not closed right
    // after.
    confirmMenu.onConfirm(p -> {
      p.closeInventory();
      onConfirm.run();
    });
    // Cancel only closes the inventory.
    confirmMenu.onCancel(HumanEntity::closeInventory);
    confirmMenu.open(player);
  }

  // --- item helpers -------------------------------------------------------

  private ItemStack item(Material material, String key, String loreKey, TagResolver... p) {
    // A null lore key means no lore; the same tag resolvers fill both the name and the lore.
    List<Component> lore = loreKey == null ? List.of() : messages.components(loreKey, p);
    return decorate(new ItemStack(material), messages.component(key, p), lore);
  }

  private ItemStack toggle(Material material, String key, boolean on) {
    // The on or off lore line is the only thing that shows the toggle's state.
    return item(material, key, on ? "menu.settings.on-lore" : "menu.settings.off-lore");
  }

  private static ItemStack decorate(ItemStack stack, Component name, List<Component> lore) {
    // The stack is cloned, so icons held by templates, modes and definitions are never changed.
    ItemStack item = stack.clone();
    ItemMeta meta = item.getItemMeta();
    // A stack with no meta is returned as an undecorated copy.
    if (meta != null) {
      // Italics are switched off on the name and every lore line, since item text is shown italic
      // by default.
      meta.displayName(name.decoration(TextDecoration.ITALIC, false));
      List<Component> loreFixed = new ArrayList<>();
      lore.forEach(line -> loreFixed.add(line.decoration(TextDecoration.ITALIC, false)));
      meta.lore(loreFixed);
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
      item.setItemMeta(meta);
    }
    return item;
  }

  private static ItemStack head(UUID owner, Component name, List<Component> lore) {
    ItemStack item = new ItemStack(Material.PLAYER_HEAD);
    // Only when the meta is a SkullMeta does the head get its owning player set, which gives it
    // that player's skin.
    if (item.getItemMeta() instanceof SkullMeta skull) {
      skull.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
      item.setItemMeta(skull);
    }
    return decorate(item, name, lore);
  }

  private static ItemStack filler() {
    // A single-space name keeps the filler pane's tooltip blank.
    return decorate(new ItemStack(Material.GRAY_STAINED_GLASS_PANE), Component.text(" "), List.of());
  }

  private static List<Component> withLine(List<Component> lore, Component line) {
    // The input is copied, then a blank line and the new line are appended.
    List<Component> out = new ArrayList<>(lore);
    out.add(Component.empty());
    out.add(line);
    return out;
  }

  private String roleName(IslandRole role) {
    // Builds a message key from the role name, e.g. CO_OWNER gives role.co-owner.
    return messages.raw("role." + key(role.name()));
  }

  private static String key(String name) {
    // Locale.ROOT keeps lower-casing the same on every server locale; ENTITY_INTERACT becomes
    // entity-interact.
    return name.toLowerCase(Locale.ROOT).replace('_', '-');
  }

  private static Material permissionIcon(IslandPermission permission) {
    // An enum switch expression with no default must cover every constant, so a new permission
    // fails to compile until it has an icon.
    return switch (permission) {
      case BREAK -> Material.IRON_PICKAXE;
      case PLACE -> Material.BRICKS;
      case INTERACT -> Material.CRAFTING_TABLE;
      case DOORS -> Material.OAK_DOOR;
      case CONTAINERS -> Material.CHEST;
      case REDSTONE -> Material.REDSTONE;
      case BUCKETS -> Material.WATER_BUCKET;
      case ANIMALS -> Material.WHEAT;
      case ENTITY_INTERACT -> Material.ARMOR_STAND;
      case VEHICLES -> Material.MINECART;
      case ITEM_PICKUP -> Material.HOPPER;
      case ITEM_DROP -> Material.DROPPER;
      case ATTACK_MONSTERS -> Material.ZOMBIE_HEAD;
      case INVITE -> Material.WRITABLE_BOOK;
      case KICK -> Material.IRON_DOOR;
      case BAN -> Material.BARRIER;
      case COOP -> Material.EMERALD;
      case SET_HOME -> Material.RED_BED;
      case SETTINGS -> Material.COMPARATOR;
      case UPGRADE -> Material.EXPERIENCE_BOTTLE;
      case LEVEL -> Material.BEACON;
    };
  }

  private static String name(UUID uuid) {
    String name = Bukkit.getOfflinePlayer(uuid).getName();
    // Players without a known name fall back to the first eight characters of the UUID, its first
    // group.
    return name == null ? uuid.toString().substring(0, 8) : name;
  }

  // Runs on the main thread, skipping the task once the plugin is disabled.
  private void run(Runnable task) {
    // On the main thread the task runs at once; otherwise it is scheduled for the next tick, and
    // it is dropped if the plugin is disabled.
    if (Bukkit.isPrimaryThread()) {
      task.run();
    } else if (engine.plugin().isEnabled()) {
      Bukkit.getScheduler().runTask(engine.plugin(), task);
    }
  }
}
