/*
 * A side menu row whose id and icon are fixed at creation, while its label, hint, group, checked
 * and enabled state and web link may change. equals and hashCode use the id alone, so lists and
 * sets treat rows with the same id as one, whatever their state.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * One row of the side menu: its action id, label and icon resources, the group it belongs to,
 * and its checked and enabled state. A web link row also carries its link. Two rows are equal
 * when their ids are, so a freshly built row finds the one already in the menu.
 */
public class NavLink {

    private final int id;
    private int labelResId;
    private final int iconResId;
    private int actionHint;
    private int groupId;
    private boolean checked;
    /**
     * Rows start enabled and unchecked.
     */
    private boolean enabled = true;
    /**
     * Null for rows that are not web links.
     */
    private LinkBean.Link link;

    public NavLink(int id, int labelResId, int iconResId) {
        this.id = id;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    public int getActionId() {
        return id;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public void setLabelResId(int labelResId) {
        this.labelResId = labelResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * String resource read out by accessibility services for the row, 0 for none.
     */
    public int getActionHint() {
        return actionHint;
    }

    public void setActionHint(int actionHint) {
        this.actionHint = actionHint;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        // Label, state and link are ignored, so a row with a new label still equals the old one.
        // Null and objects of other types are never equal.
        return o instanceof NavLink && ((NavLink) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself, which keeps hashCode consistent with equals.
        return id;
    }
}
