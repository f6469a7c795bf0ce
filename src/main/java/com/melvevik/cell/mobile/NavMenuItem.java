/*
 * Enabled drawer row, built only through create, which turns an icon name into a drawable resource
 * id. The label can be changed later; the other fields are fixed.
 */
package com.melvevik.cell.mobile;

import android.content.Context;

/**
 * A drawer row that runs an action when tapped.
 */
public class NavMenuItem implements NavDrawerItem {
    private int id;
    private String label;
    private int icon;
    private boolean updateActionBarTitle;

    /**
     * The icon is a drawable name, or null for none.
     */
    public static NavMenuItem create(int id, String label, String icon, boolean updateActionBarTitle, Context context) {
        NavMenuItem item = new NavMenuItem();
        item.id = id;
        item.label = label;
        if (icon != null)
            item.icon = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        item.updateActionBarTitle = updateActionBarTitle;
        return item;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIcon() {
        return icon;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * When true, selecting this row sets the activity title to its label.
     */
    @Override
    public boolean updateActionBarTitle() {
        return updateActionBarTitle;
    }
}
