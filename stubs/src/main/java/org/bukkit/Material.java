// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.util.Locale;

/**
 * Block and item kinds: those the SDK names and a set of common ones (the stand-in does not carry
 * every kind the game has).
 */
public enum Material implements Keyed {
    AIR("ab"),
    CAVE_AIR("ab"),
    VOID_AIR("ab"),
    STONE("bis"),
    GRANITE("bis"),
    DIORITE("bis"),
    ANDESITE("bis"),
    DEEPSLATE("bis"),
    COBBLESTONE("bis"),
    MOSSY_COBBLESTONE("bis"),
    BEDROCK("bis"),
    DIRT("bis"),
    COARSE_DIRT("bis"),
    GRASS_BLOCK("bis"),
    PODZOL("bis"),
    MYCELIUM("bis"),
    FARMLAND("bis"),
    SAND("bis"),
    RED_SAND("bis"),
    GRAVEL("bis"),
    CLAY("bis"),
    SANDSTONE("bis"),
    GLASS("bis"),
    ICE("bis"),
    SNOW_BLOCK("bis"),
    OBSIDIAN("bis"),
    NETHERRACK("bis"),
    END_STONE("bis"),
    BRICKS("bis"),
    STONE_BRICKS("bis"),
    OAK_LOG("bis"),
    SPRUCE_LOG("bis"),
    BIRCH_LOG("bis"),
    OAK_PLANKS("bis"),
    SPRUCE_PLANKS("bis"),
    BIRCH_PLANKS("bis"),
    OAK_LEAVES("bis"),
    OAK_SAPLING("bi"),
    SHORT_GRASS("bi"),
    DANDELION("bi"),
    POPPY("bi"),
    WHEAT("bi"),
    SUGAR_CANE("bi"),
    CACTUS("bis"),
    PUMPKIN("bis"),
    MELON("bis"),
    WATER("b"),
    LAVA("b"),
    COAL_ORE("bis"),
    IRON_ORE("bis"),
    GOLD_ORE("bis"),
    DIAMOND_ORE("bis"),
    EMERALD_ORE("bis"),
    COAL_BLOCK("bis"),
    IRON_BLOCK("bis"),
    GOLD_BLOCK("bis"),
    DIAMOND_BLOCK("bis"),
    EMERALD_BLOCK("bis"),
    LAPIS_BLOCK("bis"),
    REDSTONE_BLOCK("bis"),
    NETHERITE_BLOCK("bis"),
    WHITE_WOOL("bis"),
    RED_WOOL("bis"),
    WHITE_CONCRETE("bis"),
    LIME_CONCRETE("bis"),
    RED_CONCRETE("bis"),
    GRAY_STAINED_GLASS_PANE("bis"),
    BLACK_STAINED_GLASS_PANE("bis"),
    LIME_STAINED_GLASS_PANE("bis"),
    RED_STAINED_GLASS_PANE("bis"),
    WHITE_STAINED_GLASS_PANE("bis"),
    GLASS_PANE("bis"),
    TORCH("bi"),
    LADDER("bis"),
    OAK_FENCE("bisx"),
    OAK_SLAB("bis"),
    OAK_STAIRS("bisx"),
    OAK_DOOR("bisx"),
    IRON_DOOR("bis"),
    OAK_TRAPDOOR("bisx"),
    IRON_TRAPDOOR("bis"),
    OAK_FENCE_GATE("bisx"),
    OAK_BUTTON("bix"),
    STONE_BUTTON("bix"),
    LEVER("bix"),
    STONE_PRESSURE_PLATE("bis"),
    OAK_SIGN("bisx"),
    CHEST("bisx"),
    TRAPPED_CHEST("bisx"),
    ENDER_CHEST("bisx"),
    BARREL("bisx"),
    SHULKER_BOX("bisx"),
    CRAFTING_TABLE("bisx"),
    FURNACE("bisx"),
    BLAST_FURNACE("bisx"),
    SMOKER("bisx"),
    HOPPER("bisx"),
    DROPPER("bisx"),
    DISPENSER("bisx"),
    ANVIL("bisx"),
    ENCHANTING_TABLE("bisx"),
    BREWING_STAND("bisx"),
    BEACON("bisx"),
    JUKEBOX("bisx"),
    NOTE_BLOCK("bisx"),
    LECTERN("bisx"),
    CHISELED_BOOKSHELF("bisx"),
    DECORATED_POT("bisx"),
    COMPARATOR("bix"),
    REPEATER("bix"),
    DAYLIGHT_DETECTOR("bisx"),
    REDSTONE_WIRE("b"),
    RED_BED("bisx"),
    CAKE("bisx"),
    TNT("bis"),
    SPAWNER("bis"),
    BARRIER("bis"),
    STRUCTURE_VOID("bi"),
    STRUCTURE_BLOCK("bisx"),
    COMMAND_BLOCK("bisx"),
    PLAYER_HEAD("bis"),
    ZOMBIE_HEAD("bis"),
    SKELETON_SKULL("bis"),
    WHITE_BANNER("bis"),
    ARMOR_STAND("i"),
    ITEM_FRAME("i"),
    PAINTING("i"),
    MINECART("i"),
    OAK_BOAT("i"),
    ARROW("i"),
    BOW("i"),
    CROSSBOW("i"),
    FISHING_ROD("i"),
    SHIELD("i"),
    STICK("i"),
    COAL("i"),
    CHARCOAL("i"),
    IRON_INGOT("i"),
    GOLD_INGOT("i"),
    COPPER_INGOT("i"),
    NETHERITE_INGOT("i"),
    DIAMOND("i"),
    EMERALD("i"),
    LAPIS_LAZULI("i"),
    REDSTONE("i"),
    QUARTZ("i"),
    NETHER_STAR("i"),
    EXPERIENCE_BOTTLE("i"),
    ENDER_PEARL("i"),
    BLAZE_ROD("i"),
    STRING("i"),
    FEATHER("i"),
    LEATHER("i"),
    PAPER("i"),
    BOOK("i"),
    WRITABLE_BOOK("i"),
    WRITTEN_BOOK("i"),
    ENCHANTED_BOOK("i"),
    NAME_TAG("i"),
    COMPASS("i"),
    CLOCK("i"),
    MAP("i"),
    FILLED_MAP("i"),
    BUCKET("i"),
    WATER_BUCKET("i"),
    LAVA_BUCKET("i"),
    MILK_BUCKET("i"),
    BONE("i"),
    GUNPOWDER("i"),
    SLIME_BALL("i"),
    FIREWORK_ROCKET("i"),
    FIREWORK_STAR("i"),
    GRAY_DYE("i"),
    LIME_DYE("i"),
    RED_DYE("i"),
    WHITE_DYE("i"),
    APPLE("i"),
    GOLDEN_APPLE("i"),
    BREAD("i"),
    COOKED_BEEF("i"),
    WHEAT_SEEDS("i"),
    WOODEN_SWORD("i"),
    STONE_SWORD("i"),
    IRON_SWORD("i"),
    GOLDEN_SWORD("i"),
    DIAMOND_SWORD("i"),
    NETHERITE_SWORD("i"),
    WOODEN_PICKAXE("i"),
    STONE_PICKAXE("i"),
    IRON_PICKAXE("i"),
    GOLDEN_PICKAXE("i"),
    DIAMOND_PICKAXE("i"),
    NETHERITE_PICKAXE("i"),
    IRON_AXE("i"),
    DIAMOND_AXE("i"),
    IRON_SHOVEL("i"),
    DIAMOND_SHOVEL("i"),
    IRON_HOE("i"),
    LEATHER_HELMET("i"),
    LEATHER_CHESTPLATE("i"),
    LEATHER_LEGGINGS("i"),
    LEATHER_BOOTS("i"),
    IRON_HELMET("i"),
    IRON_CHESTPLATE("i"),
    IRON_LEGGINGS("i"),
    IRON_BOOTS("i"),
    DIAMOND_HELMET("i"),
    DIAMOND_CHESTPLATE("i"),
    DIAMOND_LEGGINGS("i"),
    DIAMOND_BOOTS("i"),
    ELYTRA("i"),
    TOTEM_OF_UNDYING("i"),
    POTION("i"),
    SPLASH_POTION("i"),
    GLASS_BOTTLE("i");

    private final boolean block;
    private final boolean item;
    private final boolean solid;
    private final boolean interactable;
    private final boolean air;
    private final NamespacedKey key;

    Material(String flags) {
        this.air = flags.indexOf('a') >= 0;
        this.block = flags.indexOf('b') >= 0;
        this.item = flags.indexOf('i') >= 0;
        this.solid = flags.indexOf('s') >= 0;
        this.interactable = flags.indexOf('x') >= 0;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isBlock() { return block; }
    public boolean isItem() { return item; }
    public boolean isSolid() { return solid; }
    public boolean isAir() { return air; }
    /** Whether a right click on this block does something of its own (opens, toggles). */
    public boolean isInteractable() { return interactable; }

    public int getMaxStackSize() {
        String n = name();
        if (n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL")
                || n.endsWith("_HOE") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS") || n.endsWith("_BUCKET") || n.equals("BOW") || n.equals("CROSSBOW")
                || n.equals("FISHING_ROD") || n.equals("SHIELD") || n.equals("ELYTRA") || n.equals("TOTEM_OF_UNDYING")
                || n.endsWith("POTION") || n.equals("WRITABLE_BOOK") || n.equals("ENCHANTED_BOOK") || n.equals("MINECART")
                || n.endsWith("_BOAT") || n.endsWith("_BED") || n.equals("CAKE") || n.equals("SHULKER_BOX")) {
            return 1;
        }
        if (n.equals("ENDER_PEARL") || n.equals("BUCKET") || n.equals("WRITTEN_BOOK") || n.endsWith("_SIGN")
                || n.endsWith("_BANNER") || n.equals("ARMOR_STAND")) {
            return 16;
        }
        return 64;
    }

    /** "stone", "STONE" or "minecraft:stone"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.regionMatches(true, 0, "minecraft:", 0, 10)) {
            n = n.substring(10);
        }
        // Each hyphen and each single space become an underscore here; Bukkit collapses runs of
        // whitespace into one underscore and strips other non-word characters, hyphens included.
        n = n.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The exact constant name; null when unknown. */
    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
