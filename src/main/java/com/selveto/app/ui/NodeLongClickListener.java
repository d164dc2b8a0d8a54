/*
 * Long-click listener that forwards to one of three static handlers in NodeAdapter.NodeViewHolder,
 * picked by mode. It returns that handler's answer, where true tells Android the long press was
 * consumed.
 */
package com.selveto.app.ui;

import android.view.View;

public final class NodeLongClickListener implements View.OnLongClickListener {
    public final int mode;

    public NodeLongClickListener(int i) {
        this.mode = i;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.mode) {
            case 0:
                return NodeAdapter.NodeViewHolder.onItemLongClick(view);
            case 1:
                return NodeAdapter.NodeViewHolder.onGroupLongClick(view);
            default:
                return NodeAdapter.NodeViewHolder.onItemLongClickNoop(view);
        }
    }
}
