/*
 * Base activity that builds its layout and navigation drawer from the configuration a subclass
 * returns, then routes drawer taps and the action bar's home button. onCreate reads that
 * configuration once into navConf, inflates the layout, fills the drawer list from the configured
 * adapter and wires an ActionBarDrawerToggle. onPostCreate and onConfigurationChanged keep the
 * toggle in step with the drawer. selectItem is the one path for choosing a row, whether the row
 * was tapped or code calls it. It indexes navConf's item array by list position, so the adapter's
 * rows must match that array one for one.
 */
package com.melvevik.cell.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Activity with a navigation drawer built from the subclass's configuration; the action bar's
 * home button opens and closes it, and a tapped row is handed to onNavItemSelected.
 */
public abstract class AbstractNavDrawerActivity extends Activity {
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private NavDrawerActivityConfiguration navConf;

    /**
     * Called once, at the start of onCreate, so every layout and id in the returned configuration
     * must already be set by then.
     */
    protected abstract NavDrawerActivityConfiguration getNavDrawerConfiguration();

    protected abstract void onNavItemSelected(int id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because selectItem reads the item array from it on every tap.
        navConf = getNavDrawerConfiguration();
        setContentView(navConf.getMainLayout());

        mDrawerLayout = (DrawerLayout) findViewById(navConf.getDrawerLayoutId());
        mDrawerList = (ListView) findViewById(navConf.getLeftDrawerId());
        mDrawerList.setAdapter(navConf.getBaseAdapter());
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mDrawerLayout.setDrawerShadow(navConf.getDrawerShadow(), GravityCompat.START);
        // The toggle also acts as a drawer listener, so it must be added to the layout to follow
        // the drawer as it opens and closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                navConf.getDrawerOpenDesc(), navConf.getDrawerCloseDesc());
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate's state restore, so the home icon matches whether the restored
        // drawer is open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the drawer row at this list position (not an item id), checks it and closes the drawer.
     */
    public void selectItem(int position) {
        // The id handed to the subclass is the item's own id, not the position: selectItem(5)
        // picks the sixth entry of navItems, whatever id that entry carries.
        NavDrawerItem selectedItem = navConf.getNavItems()[position];
        onNavItemSelected(selectedItem.getId());
        mDrawerList.setItemChecked(position, true);
        if (selectedItem.updateActionBarTitle())
            setTitle(selectedItem.getLabel());
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
            mDrawerLayout.closeDrawer(mDrawerList);
    }
}
