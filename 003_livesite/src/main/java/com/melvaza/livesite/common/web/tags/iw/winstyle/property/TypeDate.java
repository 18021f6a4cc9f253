/*
 * Renders a date property as three elements: a hidden input holding the escaped value and a
 * showTime flag, a read-only display box, and a calendar icon. Click handlers are collected in an
 * id-to-event map and emitted once through createScript. Clicking the display box calls changeDate
 * on the hidden input whether or not the property is disabled. The icon gets its own click
 * handler, cursor and title only when the property is enabled.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class implements the iw:propForm property of type 'date'
 * 
 */
public class TypeDate extends BaseType {

    private static final long serialVersionUID = 1L;

    /***************************************************************************
     * Properties
     **************************************************************************/

    private boolean mShowTime = false;

    /**
     * Defaults to false. It is written into the hidden input as showTime="true" or "false".
     */
    public boolean getShowTime() {
        return mShowTime;
    }

    public void setShowTime(boolean b) {
        mShowTime = b;
    }

    /***************************************************************************
     * JSP Tag Implementation
     **************************************************************************/

    /**
     * {@inheritDoc}
     * 
     * @param html 
     */
    @Override
    protected void getPropertyHTML(StringBuffer html) {

        // Calculate display size
        long textSize = getIsGrouped() ? 42L : 45L;
        // Grouped properties use a 42-character display box, others 45.
        String disabled = getIsDisabled() ? " disabled" : "";
        // calculate icon using revised context
        Map idMap = new HashMap();

        // The path begins with the literal "<% context %>" token. A disabled property selects the
        // grayed variant, e.g. "calendar_grayed.gif".
        String imgSrc = "<%" + " context %>/base/images/calendar"
                + (getIsDisabled() ? "_grayed" : "") + ".gif";
        html.append("<input type=\"hidden\" name=")
                .append("\"").append(getReqParamID()).append("\"")
                .append(" id=")
                .append("\"").append(getID()).append("\"");
        html.append(" showTime=\"").append(getShowTime()).append("\"");
        html.append(" value=\"").append(StringEscapeUtils.escapeHtml4(getSimpleValue())).append("\"")
                .append(disabled).append(">");
        // The visible box has no name attribute, so only the hidden input is posted with the form.
        // The box is written with an empty value.
        html.append("<input type=\"text\"")
                     .append(" id=\"").append(getID()).append(":dateDisplay\"")
                     .append(" style=\"font-size:8pt\"")
                     .append(" value=\"\"");
        html.append(" size=\"").append(textSize).append("\"")
                .append(disabled).append(" readonly='true'> ");
        html.append("<img src='").append(imgSrc).append("'");
        if (!getIsDisabled()) {
            html.append(" style='cursor:pointer;'");
            html.append(" id='calendar_img_" + getID() + "'");
            html.append(" title=\"").append(getMessage("Global.Button.Change")).append("\"");
            Map eventMap = new HashMap();
            eventMap.put("click","changeDate(document.getElementById('"+getID()+"'));");
            idMap.put("calendar_img_"+getID(), eventMap);
        }
        html.append(">");
        Map eventMap = new HashMap();
        // This handler finds the hidden input through this.form.elements, while the icon uses
        // document.getElementById. Both resolve the same getID() value.
        eventMap.put("click","changeDate(this.form.elements['"
                     + getID() + "']);");
        idMap.put(getID()+":dateDisplay", eventMap);
        html.append(createScript(idMap));
    }

}
