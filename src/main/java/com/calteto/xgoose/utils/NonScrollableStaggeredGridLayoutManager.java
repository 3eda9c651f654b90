/*
 * Staggered grid layout manager that never scrolls vertically and turns off gap handling, so spans
 * are not rearranged to fill gaps.
 */
package com.calteto.xgoose.utils;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class NonScrollableStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    public NonScrollableStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
        setGapStrategy(GAP_HANDLING_NONE);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
