package me.v0id.models;

import java.util.List;

import org.bukkit.Material;

/**
 * One configured menu item: where it sits, how it looks, who sees it, and the actions a left or
 * right click runs.
 */
public class GuiMenuItem {
    private final int slot;
    private final Material material;
    private final String name;
    private final List<String> lore;
    private final boolean glow;
    private final String permission;
    private final List<String> leftClickActions;
    private final List<String> rightClickActions;

    public GuiMenuItem(int slot, Material material, String name, List<String> lore, boolean glow,
                       String permission, List<String> leftClickActions, List<String> rightClickActions) {
        this.slot = slot;
        this.material = material;
        this.name = name;
        // The lists are stored as passed in, so later changes to them by the caller show through
        // the getters.
        this.lore = lore;
        this.glow = glow;
        this.permission = permission;
        this.leftClickActions = leftClickActions;
        this.rightClickActions = rightClickActions;
    }

    public int getSlot() {
        return slot;
    }

    public Material getMaterial() {
        return material;
    }

    public String getName() {
        return name;
    }

    public List<String> getLore() {
        return lore;
    }

    public boolean isGlow() {
        return glow;
    }

    /**
     * May be null or empty. Check hasPermission before using it as a permission node.
     */
    public String getPermission() {
        return permission;
    }

    /**
     * An empty or missing permission shows the item to everyone.
     */
    public boolean hasPermission() {
        // GuiManager passes "" when no permission is configured, which makes the item visible to
        // everyone.
        return permission != null && !permission.isEmpty();
    }

    public List<String> getLeftClickActions() {
        return leftClickActions;
    }

    public List<String> getRightClickActions() {
        return rightClickActions;
    }
}
