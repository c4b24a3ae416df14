package com.custom.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with header and footer views, each taking a whole row above or below the adapter's
 * items. The adapter given to setAdapter is wrapped so that a header or footer row is one cell
 * holding the view across the grid's width followed by empty cells of the same height, and the
 * last row of items is filled up with empty cells. The grid's positions and scroll counts
 * therefore include these cells.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private ArrayList<View> headers = new ArrayList<View>();
    private ArrayList<View> footers = new ArrayList<View>();

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        headers.add(view);
    }

    public void addFooterView(View view) {
        footers.add(view);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new RowsAdapter(adapter));
    }

    /**
     * Holds a header or footer across the whole width of the grid.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(View view) {
            super(GridViewWithHeaderAndFooter.this.getContext());
            addView(view);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell as tall as the cell before it in its row, so that a row keeps the height of
     * its first cell.
     */
    private class EmptyCell extends View {

        EmptyCell() {
            super(GridViewWithHeaderAndFooter.this.getContext());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int index = GridViewWithHeaderAndFooter.this.indexOfChild(this);
            View before = index > 0 ? GridViewWithHeaderAndFooter.this.getChildAt(index - 1) : null;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    before == null ? 0 : before.getMeasuredHeight());
        }
    }

    private class RowsAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private final ArrayList<FullWidthLayout> headerRows = new ArrayList<FullWidthLayout>();
        private final ArrayList<FullWidthLayout> footerRows = new ArrayList<FullWidthLayout>();

        RowsAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            for (View view : headers) {
                headerRows.add(new FullWidthLayout(detach(view)));
            }
            for (View view : footers) {
                footerRows.add(new FullWidthLayout(detach(view)));
            }
        }

        private View detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return view;
        }

        private int columns() {
            return Math.max(1, getNumColumns());
        }

        private int headerCells() {
            return headerRows.size() * columns();
        }

        /** Items plus the empty cells that complete their last row. */
        private int itemCells() {
            int count = adapter.getCount();
            int rest = count % columns();
            return rest == 0 ? count : count + columns() - rest;
        }

        @Override
        public int getCount() {
            return headerCells() + itemCells() + footerRows.size() * columns();
        }

        /** The adapter's position for a grid position, or -1 for a header, footer or empty cell. */
        private int itemPosition(int position) {
            int item = position - headerCells();
            return item >= 0 && item < adapter.getCount() ? item : -1;
        }

        @Override
        public Object getItem(int position) {
            int item = itemPosition(position);
            return item < 0 ? null : adapter.getItem(item);
        }

        @Override
        public long getItemId(int position) {
            int item = itemPosition(position);
            return item < 0 ? -1 : adapter.getItemId(item);
        }

        @Override
        public boolean isEnabled(int position) {
            int item = itemPosition(position);
            return item >= 0 && adapter.isEnabled(item);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int item = itemPosition(position);
            return item < 0 ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int item = itemPosition(position);
            if (item >= 0) {
                return adapter.getView(item, convertView, parent);
            }
            int cell = position;
            ArrayList<FullWidthLayout> rows = headerRows;
            if (position >= headerCells()) {
                cell = position - headerCells() - itemCells();
                rows = footerRows;
            }
            if (cell < 0 || cell % columns() != 0) {
                return new EmptyCell();
            }
            return rows.get(cell / columns());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
