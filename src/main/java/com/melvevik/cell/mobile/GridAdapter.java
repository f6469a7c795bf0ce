/*
 * Grid adapter for the export formats. It reads MelvevikConfig.SAVE_EXTENSIONS_NAME on every call,
 * so the count, items and labels always follow that static array, and each item id is simply its
 * position.
 */
package com.melvevik.cell.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Grid adapter for the export formats: one cell per MelvevikConfig.SAVE_EXTENSIONS_NAME entry, in
 * the same order, so a cell's position indexes that array.
 */
public class GridAdapter extends BaseAdapter {
    private Context context;

    public GridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return MelvevikConfig.SAVE_EXTENSIONS_NAME.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the lower-case name, such as "csv", while the cell shows it in capitals.
        return MelvevikConfig.SAVE_EXTENSIONS_NAME[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        // Recycled cells are reused as they are. grid_cell's root must be a TextView for the cast
        // below.
        if (v == null)
            v = LayoutInflater.from(context).inflate(R.layout.grid_cell, parent, false);
        // The cell shows the format in capitals, "csv" as "CSV". Its background turns another
        // colour while the grid has it activated (the chosen cell).
        ((TextView) v).setText(MelvevikConfig.SAVE_EXTENSIONS_NAME[i].toUpperCase());
        return v;
    }
}
