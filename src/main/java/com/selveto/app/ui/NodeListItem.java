package com.selveto.app.ui;

import com.selveto.app.api.NodeItem;

/**
 * List entry wrapping a single node; equality and hash come only from the wrapped node.
 */
public final class NodeListItem extends ListItem {
    public final NodeItem node;

    public NodeListItem(NodeItem nodeItem) {
        super();
        // The node must be non-null, which lets hashCode skip a null check.
        a1.a_2.k(nodeItem, "node");
        this.node = nodeItem;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NodeListItem)) {
            return false;
        }

        NodeListItem nodeItem = (NodeListItem) obj;
        return a1.a_2.c(this.node, nodeItem.node);
    }

    @Override
    public final int hashCode() {
        return this.node.hashCode();
    }

    @Override
    public final String toString() {
        return "Node(node=" + this.node + ")";
    }
}
