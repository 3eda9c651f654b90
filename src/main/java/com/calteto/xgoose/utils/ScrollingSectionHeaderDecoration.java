/*
 * Item decoration that draws a text title in a strip above the first row of a RecyclerView.
 * getItemOffsets pushes every item in that row down by headerHeight, and onDraw paints the title
 * into the space this opens above adapter position 0. The header is tied to that item's position,
 * so it scrolls with the list and is not drawn once item 0 is no longer attached.
 */
package com.calteto.xgoose.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calteto.xgoose.R;

public final class ScrollingSectionHeaderDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String title;
    private final float left;
    private final float top;
    private final int headerHeight;

    /**
     * Sizes scale with screen density; at density 2 the header is 68 px tall, with the text 32 px
     * from the left and 12 px below the header top. The text size uses scaledDensity, so it also
     * follows the user's font scale.
     */
    public ScrollingSectionHeaderDecoration(Context context, String title, int colorRes, float textSizeSp) {
        this.title = title;
        float density = context.getResources().getDisplayMetrics().density;
        headerHeight = Math.round(34f * density);
        left = 16f * density;
        top = 6f * density;
        paint.setColor(ContextCompat.getColor(context, colorRes));
        paint.setTextSize(textSizeSp * context.getResources().getDisplayMetrics().scaledDensity);
        Typeface face = ResourcesCompat.getFont(context, R.font.custom_font);
        // If the font resource does not load, the paint keeps its default typeface.
        if (face != null) {
            paint.setTypeface(face);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A negative position means the view has no adapter position yet, so it gets no offset.
        if (position < 0) return;

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int spanCount = 1;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        // Every position below spanCount gets the offset, so the whole first row lines up; with 3
        // spans, positions 0, 1 and 2 each get a gap of headerHeight on top.
        if (position < spanCount) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        View firstChild = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                firstChild = child;
                break;
            }
        }
        if (firstChild == null) return;

        Paint.FontMetrics fm = paint.getFontMetrics();
        // fm.top is negative, so subtracting it drops the baseline by the ascent; if the child's
        // top is 68, headerHeight 68, top 12 and fm.top -30, the baseline is 42.
        float baseline = firstChild.getTop() - headerHeight + top - fm.top;
        // Drawn in onDraw, which runs before the children are drawn, so items can paint over the
        // title.
        canvas.drawText(title, left, baseline, paint);
    }
}
