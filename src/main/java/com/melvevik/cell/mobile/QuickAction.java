/*
 * Popup whose content is a single LinearLayout, horizontal by default, with one TextView per added
 * ActionItem showing its icon above its title. A tap on an item calls the listener with the item's
 * position and action id, then dismisses the popup. Add the items and set the listener before
 * show, because each click handler calls the listener directly.
 */
package com.melvevik.cell.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup shown beside an anchor view with a row of icon-and-title items; tapping an item reports
 * its action id to the listener and closes the popup.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    // animations picked by setAnimStyle, indexed by style number (0 = none)
    private static final int[] ANIMS = {0, android.R.style.Animation_Dialog,
            android.R.style.Animation_Toast, android.R.style.Animation_Translucent};

    private LinearLayout row;
    private PopupWindow popup;
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        row = new LinearLayout(context);
        // The last argument makes the popup focusable.
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // a background lets a touch outside the popup close it
        popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        popup.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        // The position is the child count before insertion and is fixed at that moment, so the
        // first item reports 0 and the second 1.
        final int pos = row.getChildCount();
        TextView view = new TextView(row.getContext());
        view.setText(item.getTitle());
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(16, 8, 16, 8);
        view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at tap time, so it may be set after the items are
                // added, but it must be set before any tap.
                listener.onItemClick(QuickAction.this, pos, item.getActionId());
                popup.dismiss();
            }
        });
        row.addView(view);
    }

    public void setAnimStyle(int style) {
        // Valid styles are 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
        popup.setAnimationStyle(ANIMS[style]);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Opens below the anchor, sized to wrap the row of items.
        popup.showAsDropDown(anchor);
    }
}
