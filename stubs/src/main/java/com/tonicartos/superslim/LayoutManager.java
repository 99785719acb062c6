// Stand-in for com.tonicartos.superslim.LayoutManager (SuperSLiM 0.4): a vertical RecyclerView
// layout manager (on the working hidden RecyclerView of android-all) for sectioned lists. Each
// section is a header row at its first position, followed by its items in rows of
// GridSLM.LayoutParams numColumns cells; the params are read from each bound item view. Only the
// rows in view are bound and attached.
package com.tonicartos.superslim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LayoutManager extends RecyclerView.LayoutManager {

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new GridSLM.LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return GridSLM.LayoutParams.from(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof GridSLM.LayoutParams;
    }

    /**
     * scrollToPosition is not overridden, so it does nothing here, unlike SuperSLiM. Headers
     * scroll away with their rows; SuperSLiM can keep a section's header stuck at the top.
     */
    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        // Keep the first row where it was; the list may have changed, so find its row again.
        int anchor = 0;
        int top = getPaddingTop();
        if (getChildCount() > 0) {
            View first = getChildAt(0);
            anchor = Math.min(getPosition(first), count - 1);
            top = Math.min(topOf(first), top);
        }
        detachAndScrapAttachedViews(recycler);
        View view = recycler.getViewForPosition(anchor);
        GridSLM.LayoutParams lp = (GridSLM.LayoutParams) view.getLayoutParams();
        recycler.recycleView(view);
        anchor -= column(anchor, lp);

        addRowBelow(recycler, anchor, top, count);
        int bottom = getHeight() - getPaddingBottom();
        while (getPosition(getChildAt(getChildCount() - 1)) < count - 1 && contentBottom() < bottom) {
            addRowBelow(recycler, getPosition(getChildAt(getChildCount() - 1)) + 1, contentBottom(), count);
        }
        // Close a gap left under the last row by moving the rows down.
        if (contentBottom() < bottom) {
            scrollBy(contentBottom() - bottom, recycler, count);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state.getItemCount());
    }

    /** Adds the rows that dy brings into view, moves the rows by at most dy, drops rows out of view. */
    private int scrollBy(int dy, RecyclerView.Recycler recycler, int count) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        if (dy > 0) {
            int last;
            while ((last = getPosition(getChildAt(getChildCount() - 1))) < count - 1 && contentBottom() - dy < bottom) {
                addRowBelow(recycler, last + 1, contentBottom(), count);
            }
            dy = Math.min(dy, Math.max(0, contentBottom() - bottom));
        } else {
            int first;
            while ((first = getPosition(getChildAt(0))) > 0 && contentTop() - dy > top) {
                addRowAbove(recycler, first - 1, contentTop());
            }
            dy = Math.max(dy, Math.min(0, contentTop() - top));
        }
        offsetChildrenVertical(-dy);
        // Rows share one top, so whole rows leave together.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (topOf(child) >= bottom || rowBottom(child) <= top) {
                removeAndRecycleView(child, recycler);
            }
        }
        return dy;
    }

    /** Column of the item at position within its row: 0 for a header. */
    private static int column(int position, GridSLM.LayoutParams lp) {
        return lp.isHeader ? 0 : Math.max(0, position - lp.firstPosition - 1) % lp.columns();
    }

    /** Adds the row that starts at position with its top at top. */
    private void addRowBelow(RecyclerView.Recycler recycler, int position, int top, int count) {
        List<View> row = new ArrayList<>();
        View view = recycler.getViewForPosition(position);
        GridSLM.LayoutParams lp = (GridSLM.LayoutParams) view.getLayoutParams();
        row.add(view);
        for (int p = position + 1; p < count && row.size() < lp.columns(); p++) {
            View next = recycler.getViewForPosition(p);
            GridSLM.LayoutParams nextLp = (GridSLM.LayoutParams) next.getLayoutParams();
            if (nextLp.isHeader || nextLp.firstPosition != lp.firstPosition) {
                recycler.recycleView(next);
                break;
            }
            row.add(next);
        }
        layoutRow(row, lp.columns(), top, true);
    }

    /** Adds the row that ends at position with its bottom at bottom. */
    private void addRowAbove(RecyclerView.Recycler recycler, int position, int bottom) {
        List<View> row = new ArrayList<>();
        View view = recycler.getViewForPosition(position);
        GridSLM.LayoutParams lp = (GridSLM.LayoutParams) view.getLayoutParams();
        for (int p = position - column(position, lp); p < position; p++) {
            row.add(recycler.getViewForPosition(p));
        }
        row.add(view);
        layoutRow(row, lp.columns(), bottom, false);
    }

    /** Measures the cells of a row (width / columns each) and places them below or above edge. */
    private void layoutRow(List<View> row, int columns, int edge, boolean below) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int cell = width / columns;
        int height = 0;
        for (View child : row) {
            measureChildWithMargins(child, width - cell, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            height = Math.max(height, getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin);
        }
        int top = below ? edge : edge - height;
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i);
            if (below) {
                addView(child);
            } else {
                addView(child, i);
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + i * cell;
            layoutDecoratedWithMargins(child, left, top, left + cell,
                    top + getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin);
        }
    }

    /** Top of child's cell, margin included. */
    private int topOf(View child) {
        return getDecoratedTop(child) - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin;
    }

    /** Bottom of child's cell, margin included. */
    private int bottomOf(View child) {
        return getDecoratedBottom(child) + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
    }

    /** Bottom of the lowest cell in the row of child. */
    private int rowBottom(View child) {
        int rowTop = topOf(child);
        int bottom = bottomOf(child);
        for (int i = 0; i < getChildCount(); i++) {
            View other = getChildAt(i);
            if (topOf(other) == rowTop) {
                bottom = Math.max(bottom, bottomOf(other));
            }
        }
        return bottom;
    }

    private int contentTop() {
        return topOf(getChildAt(0));
    }

    private int contentBottom() {
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            bottom = Math.max(bottom, bottomOf(getChildAt(i)));
        }
        return bottom;
    }

    /** Average height per item of the attached rows; scroll offset and range are estimated with it. */
    private float itemHeight() {
        return (contentBottom() - contentTop()) / (float) getChildCount();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.round(getPosition(getChildAt(0)) * itemHeight()) + getPaddingTop() - contentTop();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.round(state.getItemCount() * itemHeight()) + getPaddingTop() + getPaddingBottom();
    }
}
