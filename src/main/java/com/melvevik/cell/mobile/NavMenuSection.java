/*
 * Drawer row built only through the static factory, with no setters afterwards. It always reports
 * itself as disabled and as leaving the action bar title unchanged, whatever id or label it
 * carries.
 */
package com.melvevik.cell.mobile;

/**
 * A drawer header row that groups the items below it.
 */
public class NavMenuSection implements NavDrawerItem {
    private int id;
    private String label;

    public static NavMenuSection create(int id, String label) {
        NavMenuSection section = new NavMenuSection();
        section.id = id;
        section.label = label;
        return section;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean updateActionBarTitle() {
        return false;
    }
}
