/*
 * Stand-in for the outside library org.askerov.dynamicgrid (a GridView whose cells are reordered by
 * dragging), which no package registry serves. Written from this project's callers
 * (DynamicGridPhotoAdapter and PhotoArrangeActivity), holding only what they use.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose adapter is a DynamicGridAdapterInterface. startEditMode(position) (called from a
 * long press) picks up that cell; while the finger moves, the cell under it swaps places with the
 * picked-up one through the adapter; lifting the finger reports a drop. Edit mode lasts until
 * stopEditMode().
 */
public class DynamicGridView extends GridView {

    /** Told when the finger is lifted while a cell is picked up. */
    public interface OnDropListener {
        void onActionDrop();
    }

    private OnDropListener onDropListener;
    /** Position of the picked-up cell, or INVALID_POSITION outside edit mode. */
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(OnDropListener onDropListener) {
        this.onDropListener = onDropListener;
    }

    /** Takes the column count from the adapter. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        setNumColumns(((DynamicGridAdapterInterface) adapter).getColumnCount());
    }

    public void startEditMode(int position) {
        dragPosition = position;
        requestLayout();
    }

    public void stopEditMode() {
        dragPosition = INVALID_POSITION;
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition != INVALID_POSITION) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (target != INVALID_POSITION && target != dragPosition) {
                        ((DynamicGridAdapterInterface) getAdapter()).reorderItems(dragPosition, target);
                        dragPosition = target;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    super.onTouchEvent(ev);
                    if (onDropListener != null) {
                        onDropListener.onActionDrop();
                    }
                    return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    /** Shows the picked-up cell faded. */
    @Override
    protected void layoutChildren() {
        // The library draws the picked-up cell following the finger; this stub only fades it in
        // place.
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(getFirstVisiblePosition() + i == dragPosition ? 0.5f : 1f);
        }
    }
}
