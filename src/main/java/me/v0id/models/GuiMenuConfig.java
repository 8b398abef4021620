/*
 * Immutable description of an inventory menu: id, title, row count, whether and with which
 * Material to fill empty slots, and a map from slot index to GuiMenuItem.
 */
package me.v0id.models;

import java.util.Map;

import org.bukkit.Material;

public class GuiMenuConfig {
    private final String id;
    private final String title;
    private final int rows;
    private final boolean fillEmpty;
    private final Material fillMaterial;
    private final Map<Integer, GuiMenuItem> items;

    public GuiMenuConfig(String id, String title, int rows, boolean fillEmpty, 
                        Material fillMaterial, Map<Integer, GuiMenuItem> items) {
        this.id = id;
        this.title = title;
        this.rows = rows;
        this.fillEmpty = fillEmpty;
        this.fillMaterial = fillMaterial;
        this.items = items;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getRows() {
        return rows;
    }

    public boolean isFillEmpty() {
        return fillEmpty;
    }

    public Material getFillMaterial() {
        return fillMaterial;
    }

    public Map<Integer, GuiMenuItem> getItems() {
        return items;
    }

    /**
     * Returns null for any slot that has no entry in the map.
     */
    public GuiMenuItem getItem(int slot) {
        return items.get(slot);
    }

    /**
     * Each row holds 9 slots, so 3 rows give a size of 27.
     */
    public int getSize() {
        return rows * 9;
    }
}
