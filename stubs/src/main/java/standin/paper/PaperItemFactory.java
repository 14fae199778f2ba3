// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes item metas: a skull meta for player heads, a plain meta for anything else (none for air). */
public final class PaperItemFactory implements ItemFactory {
    public static final PaperItemFactory INSTANCE = new PaperItemFactory();

    private PaperItemFactory() {
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material == null || material.isAir()) return null;
        return material == Material.PLAYER_HEAD ? new PaperItemMeta.Skull() : new PaperItemMeta();
    }

    /** The meta as the kind the material takes (fields kept where both have them). */
    public static ItemMeta convert(ItemMeta meta, Material material) {
        if (material.isAir()) return null;
        PaperItemMeta source = (PaperItemMeta) meta;
        PaperItemMeta target = material == Material.PLAYER_HEAD ? new PaperItemMeta.Skull() : new PaperItemMeta();
        target.copyFrom(source);
        return target;
    }

    public static boolean isEmpty(ItemMeta meta) {
        return ((PaperItemMeta) meta).isEmpty();
    }

    public static short getDamage(ItemMeta meta) {
        return (short) ((PaperItemMeta) meta).damage;
    }

    public static void setDamage(ItemMeta meta, int damage) {
        ((PaperItemMeta) meta).damage = damage;
    }
}
