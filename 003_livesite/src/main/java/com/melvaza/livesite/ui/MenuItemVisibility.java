/*
 * Records a link's config name, command id and disabled state, which is the inverse of its enabled
 * flag, and flattens them into a short object array.
 */
package com.melvaza.livesite.ui;

import com.melvaza.ui.base.widget.LinkTag;

public class MenuItemVisibility {

    private String mId;
    private String mCommandId;
    private boolean mDisabled = false;

    public MenuItemVisibility(LinkTag linkTag) {
        setId(linkTag.getConfigName());
        setCommandId(linkTag.getCommandID());
        setDisabled(!linkTag.isEnabled());
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getCommandId() {
        return mCommandId;
    }

    public void setCommandId(String commandId) {
        mCommandId = commandId;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean isDisabled) {
        mDisabled = isDisabled;
    }

    /**
     * The array holds the id, the disabled flag, then the command id only when one exists. For
     * example, id "save", disabled, command "c1" gives ["save", TRUE, "c1"]; with no command id it
     * gives ["save", TRUE].
     */
    public Object[] toArray() {
        Object[] oArray = (getCommandId() != null) ? new Object[3] : new Object[2];
        oArray[0] = getId();
        oArray[1] = Boolean.valueOf(isDisabled());
        if (getCommandId() != null) {
            oArray[2] = getCommandId();
        }

        return oArray;
    }
}
