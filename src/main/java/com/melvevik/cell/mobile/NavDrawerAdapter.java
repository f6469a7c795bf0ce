/*
 * ArrayAdapter that draws drawer rows from a NavDrawerItem array, using one layout whose root is a
 * TextView. Menu items get their icon, and sections are drawn as bold grey headers. It reports
 * each row's enabled flag to the ListView, so section rows get no clicks and never reach
 * AbstractNavDrawerActivity.selectItem.
 */
package com.melvevik.cell.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the navigation drawer; section headers are drawn bold on grey and cannot be tapped.
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {
    private LayoutInflater inflater;
    private int layoutId;

    public NavDrawerAdapter(Context context, int layoutId, NavDrawerItem[] objects) {
        super(context, layoutId, objects);
        this.layoutId = layoutId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavDrawerItem item = getItem(position);
        TextView label = (TextView) (convertView == null ? inflater.inflate(layoutId, parent, false) : convertView);
        label.setText(item.getLabel());
        // Recycled rows may have been the other kind, so both looks are set every time.
        boolean section = !item.isEnabled();
        label.setTypeface(null, section ? Typeface.BOLD : Typeface.NORMAL);
        label.setBackgroundColor(section ? 0xFFDDDDDD : 0x00000000);
        // Items that are not sections are cast to NavMenuItem to get their icon, so every enabled
        // item must be one. An icon of 0 shows no drawable.
        label.setCompoundDrawablesWithIntrinsicBounds(section ? 0 : ((NavMenuItem) item).getIcon(), 0, 0, 0);
        return label;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
