// Stand-in for com.tonicartos.superslim.GridSLM (SuperSLiM 0.4): the grid section id and the
// layout params that LayoutManager reads from each bound item.
package com.tonicartos.superslim;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GridSLM {

    /** Section layout id of a grid; any other id lays the section out one item per row. */
    public static final int ID = 2;

    public static class LayoutParams extends com.android.internal.widget.RecyclerView.LayoutParams {

        /** Set from the item layout's app:slm_isHeader; a header is a full-width row. */
        public boolean isHeader;

        public boolean headerStartMarginIsAuto;

        public boolean headerEndMarginIsAuto;

        int sectionManager = 1;

        int numColumns = 1;

        int firstPosition;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /** Reads app:slm_isHeader; the attr is looked up by name in the app's package. */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Only slm_isHeader is read; SuperSLiM also takes its other slm_ attributes, such as
            // first position, section manager and columns, from the layout.
            int attr = context.getResources().getIdentifier("slm_isHeader", "attr", context.getPackageName());
            if (attr != 0) {
                TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
                isHeader = a.getBoolean(0, false);
                a.recycle();
            }
        }

        private LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        private LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams other = (LayoutParams) source;
                isHeader = other.isHeader;
                headerStartMarginIsAuto = other.headerStartMarginIsAuto;
                headerEndMarginIsAuto = other.headerEndMarginIsAuto;
                sectionManager = other.sectionManager;
                numColumns = other.numColumns;
                firstPosition = other.firstPosition;
            }
        }

        /** A copy of source (sizes, margins and, from GridSLM params, every field). */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source instanceof ViewGroup.MarginLayoutParams) {
                return new LayoutParams((ViewGroup.MarginLayoutParams) source);
            }
            return new LayoutParams(source);
        }

        public void setSlm(int id) {
            sectionManager = id;
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        /** Adapter position of the section's first item (its header). */
        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }

        /** Items per row of this item's row. */
        int columns() {
            return isHeader || sectionManager != ID ? 1 : Math.max(1, numColumns);
        }
    }
}
