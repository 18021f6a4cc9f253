/*
 * Describes a mutable node that the UI layer uses to build its components. It carries an id, text,
 * description and type, leaf, expandable and selectable flags, and an iconCls value, each with a
 * getter and a setter.
 */
package com.melvaza.livesite.rules.ui.provider;

public interface ProviderNode {

    public String getId();
    public void setId(String id);
    
    public String getText();
    public void setText(String text);

    public String getDescription();
    public void setDescription(String description);
    
    public String getType();
    public void setType(String type);
    
    public boolean getLeaf();
    public void setLeaf(boolean leaf);
    
    public boolean getExpandable();
    public void setExpandable(boolean expandable);
    
    public boolean isSelectable();
    public void setSelectable(boolean selectable);

    public String getIconCls(); 
    public void setIconCls(String iconCls);
    
}
