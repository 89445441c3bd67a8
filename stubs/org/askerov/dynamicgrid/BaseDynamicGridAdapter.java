/*
 * Stand-in for the outside library org.askerov.dynamicgrid (a GridView whose cells are reordered by
 * dragging), which no package registry serves. Written from this project's callers
 * (DynamicGridPhotoAdapter and PhotoArrangeActivity), holding only what they use.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A BaseAdapter over its own copy of the items. Subclasses supply getView.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    private final ArrayList<Object> items = new ArrayList<>();
    private final int columnCount;

    public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.items.addAll(items);
        this.columnCount = columnCount;
    }

    /** Replaces the items with a copy of the given list and refreshes the grid. */
    public void set(List<?> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /** Swaps the two items and refreshes the grid. */
    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Swaps in this stub; the library removes the item and reinserts it at newPosition.
        Collections.swap(items, originalPosition, newPosition);
        notifyDataSetChanged();
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
