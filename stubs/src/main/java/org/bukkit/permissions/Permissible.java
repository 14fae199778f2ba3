// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {
    boolean isOp();
    void setOp(boolean value);
    boolean isPermissionSet(String name);
    boolean hasPermission(String name);
    boolean hasPermission(Permission perm);
}
