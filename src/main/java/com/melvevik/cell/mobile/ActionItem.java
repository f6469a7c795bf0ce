/*
 * Holder for one popup entry's id, title and icon; the constructor sets them once and the class
 * only reads them afterward.
 */
package com.melvevik.cell.mobile;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id reported when it is tapped, its title and its icon.
 */
public class ActionItem {
    private int actionId;
    private String title;
    private Drawable icon;

    /**
     * Stores all three values as they are given, with no checks.
     */
    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
