/*
 * Contract for drawer rows. NavDrawerAdapter reads it to draw each row, and
 * AbstractNavDrawerActivity.selectItem reads it for the id and the title behaviour.
 */
package com.melvevik.cell.mobile;

/**
 * A row of the navigation drawer: a menu item or a section header.
 */
public interface NavDrawerItem {
    int getId();

    String getLabel();

    /**
     * Sections return false: they are headers and cannot be tapped.
     */
    boolean isEnabled();

    boolean updateActionBarTitle();
}
