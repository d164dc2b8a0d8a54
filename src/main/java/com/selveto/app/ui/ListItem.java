/*
 * Common base type that lets one list hold GroupItem and NodeListItem rows together.
 */
package com.selveto.app.ui;

public abstract class ListItem {
    public ListItem() {
    }
}
