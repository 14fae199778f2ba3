// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.permissions;

/** A named permission with its default. */
public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private String description;
    private PermissionDefault defaultValue;

    public Permission(String name) {
        this(name, null, DEFAULT_PERMISSION);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue);
    }

    public Permission(String name, String description) {
        this(name, description, DEFAULT_PERMISSION);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }
    public PermissionDefault getDefault() { return defaultValue; }
    /**
     * Only the field changes here; Bukkit also recalculates the permissibles that hold this
     * permission.
     */
    public void setDefault(PermissionDefault value) { this.defaultValue = value; }
}
