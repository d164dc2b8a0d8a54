/*
 * Group header row in a list of ListItem values, carrying a required name and an optional flag.
 * Equality is by value over both fields, so two headers with the same name and flag count as the
 * same item.
 */
package com.selveto.app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class GroupItem extends ListItem {
    public final String name;
    public final String flag;

    public GroupItem(String name, String flag) {
        super();
        // A null name throws here with the parameter name in the message, which lets hashCode call
        // name.hashCode() without a check.
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.flag = flag;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupItem)) {
            return false;
        }
        GroupItem group = (GroupItem) o;
        if (!Intrinsics.areEqual(this.name, group.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.flag, group.flag)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int nameHash = this.name.hashCode();
        // A null flag hashes as 0, as equals handles a null flag.
        return (this.flag == null ? 0 : this.flag.hashCode()) + (nameHash * 31);
    }

    @Override
    public final String toString() {
        return "Group(name=" + this.name + ", flag=" + this.flag + ")";
    }
}
