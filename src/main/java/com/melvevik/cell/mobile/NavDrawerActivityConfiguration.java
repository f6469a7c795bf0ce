/*
 * Mutable settings holder that a subclass fills through its setters and returns from
 * getNavDrawerConfiguration. AbstractNavDrawerActivity reads every getter once in onCreate, except
 * navItems, which selectItem reads on each tap. Ints that are never set stay 0, and objects stay
 * null.
 */
package com.melvevik.cell.mobile;

import android.widget.BaseAdapter;

/**
 * What AbstractNavDrawerActivity needs to build its screen: layouts, drawer rows and their adapter.
 */
public class NavDrawerActivityConfiguration {
    /**
     * Layout resource passed to setContentView.
     */
    private int mainLayout;
    /**
     * View ids looked up in mainLayout: the DrawerLayout, and the ListView that serves as its left
     * drawer.
     */
    private int drawerLayoutId;
    private int leftDrawerId;
    /**
     * selectItem indexes this array by list position, so its order must match baseAdapter's rows.
     */
    private NavDrawerItem[] navItems;
    /**
     * Drawable resource for the shadow at the drawer's start edge.
     */
    private int drawerShadow;
    /**
     * String resources for the toggle's content descriptions when the drawer opens and closes.
     */
    private int drawerOpenDesc;
    private int drawerCloseDesc;
    private BaseAdapter baseAdapter;

    public int getMainLayout() {
        return mainLayout;
    }

    public void setMainLayout(int mainLayout) {
        this.mainLayout = mainLayout;
    }

    public int getDrawerLayoutId() {
        return drawerLayoutId;
    }

    public void setDrawerLayoutId(int drawerLayoutId) {
        this.drawerLayoutId = drawerLayoutId;
    }

    public int getLeftDrawerId() {
        return leftDrawerId;
    }

    public void setLeftDrawerId(int leftDrawerId) {
        this.leftDrawerId = leftDrawerId;
    }

    public NavDrawerItem[] getNavItems() {
        return navItems;
    }

    public void setNavItems(NavDrawerItem[] navItems) {
        this.navItems = navItems;
    }

    public int getDrawerShadow() {
        return drawerShadow;
    }

    public void setDrawerShadow(int drawerShadow) {
        this.drawerShadow = drawerShadow;
    }

    public int getDrawerOpenDesc() {
        return drawerOpenDesc;
    }

    public void setDrawerOpenDesc(int drawerOpenDesc) {
        this.drawerOpenDesc = drawerOpenDesc;
    }

    public int getDrawerCloseDesc() {
        return drawerCloseDesc;
    }

    public void setDrawerCloseDesc(int drawerCloseDesc) {
        this.drawerCloseDesc = drawerCloseDesc;
    }

    public BaseAdapter getBaseAdapter() {
        return baseAdapter;
    }

    public void setBaseAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }
}
