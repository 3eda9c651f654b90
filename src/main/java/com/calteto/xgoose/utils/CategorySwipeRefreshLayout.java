/*
 * Swipe-to-refresh layout that lets a pull start refreshing only when the descendant with id
 * recyclerView cannot scroll further up, i.e. the list sits at its top.
 */
package com.calteto.xgoose.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calteto.xgoose.R;

public class CategorySwipeRefreshLayout extends SwipeRefreshLayout {
    public CategorySwipeRefreshLayout(Context context) {
        super(context);
    }

    public CategorySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        View child = findViewById(R.id.recyclerView);
        if (child instanceof RecyclerView) {
            return child.canScrollVertically(-1);
        }
        // Without such a RecyclerView, SwipeRefreshLayout's own check applies.
        return super.canChildScrollUp();
    }
}
