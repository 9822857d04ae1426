/*
 * Gives each row a sideways-scrolling strip holding the adapter's view and then the menu buttons.
 * The library tracks the swipe itself and closes an open menu when another row is touched. Here
 * each row scrolls on its own, so several menus can stay open at once.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the swipe menu list library: a list whose rows slide to the left under the finger
 * and show the menu that the creator made for them. A tap on a menu item goes to the listener,
 * which answers whether the menu stays open.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Only the count, items, ids, observers and views are forwarded, so the wrapped adapter's
        // view types, enabled states and stable ids fall back to BaseAdapter defaults, whereas the
        // library's wrapper passes these on.
        super.setAdapter(adapter == null ? null : new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
                row.bind(position, adapter.getView(position, row.content, parent));
                return row;
            }
        });
    }

    /** A row: the adapter's view as wide as the list, then the menu items. */
    private class Row extends HorizontalScrollView {
        private final LinearLayout line;
        private View content;
        private int position = -1;
        private int menuWidth;

        Row(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            line = new LinearLayout(context);
            addView(line);
        }

        void bind(final int position, View content) {
            // A row shown again for the same position keeps its menu open or closed.
            if (this.position != position) scrollTo(0, 0);
            this.position = position;
            this.content = content;
            line.removeAllViews();
            line.addView(content, new LinearLayout.LayoutParams(SwipeMenuListView.this.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(Row.this, position, getItemIdAtPosition(position));
                }
            });
            final SwipeMenu menu = new SwipeMenu();
            if (menuCreator != null) menuCreator.create(menu);
            menuWidth = 0;
            for (int i = 0; i < menu.items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.items.get(i);
                if (item.view.getParent() != null) ((ViewGroup) item.view.getParent()).removeView(item.view);
                line.addView(item.view, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
                menuWidth += item.width;
                item.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                            smoothScrollTo(0, 0);
                        }
                    }
                });
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean handled = super.onTouchEvent(ev);
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Let go: the menu opens when more than half of it shows, otherwise it closes.
                smoothScrollTo(getScrollX() > menuWidth / 2 ? menuWidth : 0, 0);
            }
            return handled;
        }
    }
}
