/*
 * List row wrapping one NodeItem, with equality, hash and text all delegated to the wrapped node,
 * so two rows are equal exactly when their nodes are.
 */
package com.selveto.app.ui;

import com.selveto.app.api.NodeItem;
import kotlin.jvm.internal.Intrinsics;

public final class NodeListItem extends ListItem {
    public final NodeItem node;

    public NodeListItem(NodeItem nodeItem) {
        super();
        // A null node throws here, which is why hashCode can call node.hashCode() without a check.
        Intrinsics.checkNotNullParameter(nodeItem, "node");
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
        return Intrinsics.areEqual(this.node, nodeItem.node);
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
