/*
 * Stand-in for the outside library org.askerov.dynamicgrid (a GridView whose cells are reordered by
 * dragging), which no package registry serves. Written from this project's callers
 * (DynamicGridPhotoAdapter and PhotoArrangeActivity), holding only what they use.
 */
package org.askerov.dynamicgrid;

/**
 * What DynamicGridView asks of its adapter.
 */
public interface DynamicGridAdapterInterface {

    /** Moves the item at originalPosition to newPosition; the grid calls it while a cell is dragged. */
    void reorderItems(int originalPosition, int newPosition);

    /** The number of columns the grid shows. */
    int getColumnCount();
}
