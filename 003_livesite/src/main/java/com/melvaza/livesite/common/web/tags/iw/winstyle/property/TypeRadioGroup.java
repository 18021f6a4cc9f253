package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.model.property.RadioGroupProperty;
import com.melvaza.livesite.model.property.SelectOption;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>TypeRadioGroup</code> contructs the HTML for a property that is
 * typed as a RadioGroup.
 * 
 * 
 */
public class TypeRadioGroup extends BaseType {

    private static final long serialVersionUID = 1L;

    /**
     * The <code>getPropertyHTML</code> method constructs the HTML for a 
     * property that is typed by radio group style.
     * 
     * @param html is the <code>StringBuffer</code> used to prepare the html
     */
    @Override
    protected void getPropertyHTML(StringBuffer html) {
        String disabled = this.getIsDisabled() ? " disabled='true'" : "";
        String selectedDisplay = "";
        RadioGroupProperty property = (RadioGroupProperty) mProperty;
        SelectOption[] options = property.getOptions();
        boolean optionSelected = false;
        html.append("<div class='radioGroup'>");
        Map idMap = new HashMap();
        for (int i = 0; i < options.length; i++) {
            html.append("<div><input type='radio'").append(disabled);
            if (options[i].getIsSelected() && !optionSelected) {
                html.append(" checked='true'");
                optionSelected = true;
                selectedDisplay = options[i].getLabel();
            }
            String id = this.getID();
            html.append(" name=\"").append(this.getReqParamID())
                    .append("\"");
            html.append(" id=\"").append(id).append("\"");
            html.append(" value=\"").append(StringUtil.toHTMLEntity(options[i].getValue()))
                    .append("\"").append("/> ");
            html.append(options[i].getLabel());
            html.append("</div>");
            
            // write the onClick event handler for JS execution; the radios share one id, so the
            // one handler bound to them all passes the clicked radio's own value
            String code = "setRadioDisplay(this,this.value)";
            Map eventMap = new HashMap();
            eventMap.put("click", code);
            
            idMap.put(id,eventMap);
            
        }
        String displayId = this.getID() + ":display";
        String displayIdReqParam = this.getReqParamID()+ ":display";
        html.append("<input type='hidden' name='" + displayIdReqParam + "' "
                + " id='" + displayId + "'" + "  value=");
        html.append("\"").append(StringUtil.toHTMLEntity(selectedDisplay)).append("\"");
        html.append(">");
        
        html.append("</div>");
        
        html.append(this.createScript(idMap));
    }
}
