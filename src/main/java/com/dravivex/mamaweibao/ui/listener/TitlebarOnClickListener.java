/*
 * Click listener that finds the content list in the clicked view's window and jumps it to a given
 * row, by default the first.
 */
package com.dravivex.mamaweibao.ui.listener;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.dravivex.mamaweibao.R;

/**
 * Tapping a title (or the already selected header tab) scrolls the visible content list of the
 * screen back to the top; position is the row to show first (1 skips a leading header row).
 */
public class TitlebarOnClickListener implements View.OnClickListener {

    private final int position;

    public TitlebarOnClickListener() {
        this(0);
    }

    public TitlebarOnClickListener(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The search starts at the window's root, so any view on the screen can carry this
        // listener.
        AbsListView list = findList(v.getRootView());
        if (list != null && list.getCount() > 0) {
            // The row is clamped to the last one; for example, position 1 on a one-row list
            // selects row 0. An empty list is left alone.
            list.setSelection(Math.min(position, list.getCount() - 1));
        }
    }

    /** First shown list with the content-list id, else the first shown list at all. */
    private static AbsListView findList(View root) {
        AbsListView any = null;
        // The search is breadth-first, so among lists without the content id the shallowest one
        // wins. A view that is not VISIBLE is skipped with its whole subtree, and the children of
        // a list are not searched.
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<View>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (view instanceof AbsListView) {
                if (view.getId() == R.id.home_content_listview) {
                    return (AbsListView) view;
                }
                if (any == null) {
                    any = (AbsListView) view;
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return any;
    }
}
