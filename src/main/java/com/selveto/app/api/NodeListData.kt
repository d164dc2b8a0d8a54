/*
 * Wraps a non-null node list, which has no default value.
 */
package com.selveto.app.api

data class NodeListData(val nodes: List<NodeItem>)
