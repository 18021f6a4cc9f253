/*
 * Renders the editor for a font property. The left cell holds four controls for family, size,
 * style and color, and the wide right cell holds a sample text with buttons to change the text and
 * swap the background. getPropertyHTML lays out getFormHTML beside getFontSampleHTML, and
 * getFormHTML concatenates the four control builders in a fixed order. Each builder returns its
 * own HTML followed by a createScript block for its id-to-event map. The five fields assigned
 * together by setFontProperties supply the initial selections. Posted names are getReqParamID plus
 * a suffix such as ":fontsize", and ids are getID plus the same suffix.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class implements the iw:propForm property of type 'font'
 * 
 */
public class TypeFont extends BaseType {

    private static final long serialVersionUID = 1L;

    /***************************************************************************
     * Setters and Getters
     **************************************************************************/

    private String mSize = "";

    /**
     * Only the exact value "italic" affects the style selector.
     */
    private String mStyle = "";

    /**
     * Escaped before use, this value becomes the swatch background, the icon tooltip and both
     * hidden color inputs.
     */
    private String mColor = "";

    /**
     * Matched case-sensitively against six lowercase names. Any other value leaves no option
     * marked selected, so the browser shows the first option.
     */
    private String mFamily = "";

    /**
     * Only the exact value "bold" affects the style selector.
     */
    private String mWeight = "";
    
    /**
     * Family, style and weight are later dereferenced with equals, so they must be non-null. Empty
     * strings give no family selection and the "normal" style.
     */
    public void setFontProperties(String size, String style, String color,
                                  String family, String weight)
    {
        mSize = size;
        mStyle = style;
        mColor = color;
        mFamily = family;
        mWeight = weight;
    }

    /***************************************************************************
     * JSP Tag Implementation
     **************************************************************************/

    /**
     * Returns the HTML for the font size form element
     * 
     * @return String font size HTML
     */
    private String getFontSizeHTML() {
        // A disabled property gets a single disabled input; an enabled one gets a two-row table
        // with the input beside the more and less buttons.
        StringBuffer html = new StringBuffer(256);
        Map idMap = new HashMap();

        // Build the font size text entry box
        if (getIsDisabled()) {
            html.append("<input class=\"winFont\" disabled name=\"");
            html.append(getReqParamID());
            html.append(":fontsize\" id=\"");
            html.append(getID());
            html.append(":fontsize\" value=\"");
            html.append(StringEscapeUtils.escapeHtml4(mSize));
            html.append("\" size=3>");
            Map eventMap = new HashMap();
            eventMap.put("focus", "this.blur();");
            idMap.put(getID(),eventMap);
        } else {
            html.append("<table cellpadding=0 cellspacing=0 border=0>");
            html.append("<tr>");
            html.append("<td rowspan=2>");
            // The input spans both rows on the left, with the "more" button above the "less"
            // button on the right.
            html.append("<input class=\"winFont\" name=\""+getReqParamID()+":fontsize\" id=\"" + getID()+":fontsize\" ");
            html.append("value=\""+StringEscapeUtils.escapeHtml4(mSize)+"\" size=3>");
            html.append("</td>");
            html.append("<td valign=bottom>");
            html.append("<img id=\""+getID()+":fontsize:more\" src=\"<% context %>/livesite/img/FontSizeMoreIcon.gif\"");
            html.append(" width=9 height=9 style=\"cursor:hand;\">");
            html.append("</td>");
            html.append("</tr>");
            html.append("<tr>");
            html.append("<td>");
            html.append("<img id=\""+getID()+":fontsize:less\" src=\"<% context %>/livesite/img/FontSizeLessIcon.gif\"");
            html.append(" width=9 height=9 style=\"cursor:hand;\">");
            html.append("</td>");
            html.append("</tr>");
            html.append("</table>");
            Map eventMap1 = new HashMap();
            eventMap1.put("focus", "this.blur();");
            // Blurring on focus keeps the caret out of the box, so the size is changed with the
            // buttons rather than by typing.
            idMap.put(getID()+":fontsize",eventMap1);
            
            // Increase the font size while the button is held
            Map eventMap2 = new HashMap();
            // Pressing starts a change and releasing stops it. All three calls get the same id,
            // which the script uses to find the size box.
            eventMap2.put("mousedown", "moreFontSize('" + getID() + "');");
            eventMap2.put("mouseup", "stopFontSize('" + getID() + "');");
            idMap.put(getID()+":fontsize:more",eventMap2);
            
            // Decrease the font size while the button is held
            Map eventMap3 = new HashMap();
            eventMap3.put("mousedown", "lessFontSize('" + getID() + "');");
            eventMap3.put("mouseup", "stopFontSize('" + getID() + "');");
            idMap.put(getID()+":fontsize:less",eventMap3);
        }
        // The script is emitted in both branches, including the disabled one.
        html.append(createScript(idMap));
        
        //return the font-size edit table
        return html.toString();
    }

    /**
     * Returns the HTML for the font color form element
     * 
     * @return String font color HTML
     */
    private String getFontColorHTML() {
        StringBuffer html = new StringBuffer(256);
        Map idMap = new HashMap();

        // Build the color swatch frame
        html.append("<input type=\"hidden\" id=\""+getID()+":fontcolor\" name=\""+getReqParamID()+":fontcolor\" value=\""+StringEscapeUtils.escapeHtml4(mColor)+"\">");
        // The posted color and its "original:" copy both start as mColor, which the swatch
        // background and its tooltip also show.
        html.append("<input type=\"hidden\" id=\"original:"+getID()+":fontcolor\" name=\"original:"+getReqParamID()+":fontcolor\" value=\""+StringEscapeUtils.escapeHtml4(mColor)+"\">");
        html.append("<span>");

        html.append("<table cellpadding=0 cellspacing=0 border=0 style=\"margin:0px 1px;\">");
        html.append("<tr>");
        // Escaped once here and reused for the bgcolor and both tooltips.
        String color = StringEscapeUtils.escapeHtml4(mColor);
        html.append("<td id=\"swatch:"+getID()+":fontcolor\" bgcolor=\""+color+"\">");
        // A disabled property gets only the disabled icon, with no id or handlers. idMap then
        // stays empty, and the check below skips the script.
        if (getIsDisabled()) {
            html.append("<img src=\"<% context %>/livesite/img/FontColorIconDisabled.gif\" title=\""+color+"\" width=29 height=19>");
        } else {
            html.append("<img src=\"<% context %>/livesite/img/FontColorIcon.gif\" width=29 height=19 title=\""+color+"\"");
            html.append(" style=\"cursor:hand;\" id=\"colorButton:"+getID()+":fontcolor\">");
            Map eventMap = new HashMap();
            // Swapping the icon on mousedown and mouseup gives a pressed look. Clicking passes the
            // hidden ":fontcolor" input to chooseColor.
            eventMap.put("mousedown", "this.src='<% context %>/livesite/img/FontColorIconDown.gif';");
            eventMap.put("mouseup", "this.src='<% context %>/livesite/img/FontColorIcon.gif';");
            eventMap.put("click", "chooseColor(document.getElementById('"+getID()+":fontcolor'));");
            idMap.put("colorButton:"+getID()+":fontcolor",eventMap); 
        }
        html.append("</td>");
        html.append("</tr>");
        html.append("</table>");

        html.append("</span>");
        // Unlike the other builders, this one emits a script only when some handler was
        // registered, which happens only when the property is enabled.
        if (idMap.size()>0)
        	html.append(createScript(idMap));

        return html.toString();
    }

    /**
     * Returns the HTML font family form element
     * 
     * @return String font family HTML
     */
    private String getFontFamilyHTML() {
        StringBuffer html = new StringBuffer(256);
        // Visible labels come from message resources, while option values are fixed lowercase
        // names that must match mFamily.
        String arial = getMessage("ComponentProperties.TypeFont.Font.Arial");
        String courier = getMessage("ComponentProperties.TypeFont.Font.Courier");
        String helvetica = getMessage("ComponentProperties.TypeFont.Font.Helvetica");
        String tahoma = getMessage("ComponentProperties.TypeFont.Font.Tahoma");
        String times = getMessage("ComponentProperties.TypeFont.Font.TimesNewRoman");
        String verdana = getMessage("ComponentProperties.TypeFont.Font.Verdana");

        String disabled = getIsDisabled() ? " disabled" : "";

        // The disabled flag is added to the select, but its change handler below is registered in
        // both cases.
        html.append("<select class=\"winFont\"" + disabled + " name=\""+getReqParamID()+":fontfamily\" id=\""+getID()+":fontfamily\">");
        html.append("<option" + (mFamily.equals("arial") ? " selected" : "") + " value=\"arial\">" + arial); 
        html.append("<option" + (mFamily.equals("courier") ? " selected" : "") + " value=\"courier\">" + courier);
        html.append("<option" + (mFamily.equals("helvetica") ? " selected" : "") + " value=\"helvetica\">"+ helvetica);
        html.append("<option" + (mFamily.equals("tahoma") ? " selected" : "") + " value=\"tahoma\">" + tahoma);
        html.append("<option" + (mFamily.equals("times") ? " selected" : "") + " value=\"times\">" + times);
        html.append("<option" + (mFamily.equals("verdana") ? " selected" : "") + " value=\"verdana\">" + verdana);
        html.append("</select>");
        Map eventMap = new HashMap();
        // Changing the family redraws the sample through drawFontSample with this property's id.
        eventMap.put("change", "drawFontSample('" + getID() + "');");
        Map idMap = new HashMap();
        idMap.put(getID()+":fontfamily", eventMap);
        html.append(createScript(idMap));
        return html.toString();
    }

    /**
     * Returns the HTML for the font style form element
     * 
     * @return String font style HTML
     */
    private String getFontStyleHTML() {
        StringBuffer html = new StringBuffer(256);
        String normal = getMessage("ComponentProperties.TypeFont.Style.Normal");
        String bold = getMessage("ComponentProperties.TypeFont.Style.Bold");
        String italic = getMessage("ComponentProperties.TypeFont.Style.Italic");
        String boldItalic = getMessage("ComponentProperties.TypeFont.Style.BoldItalic");

        String disabled = getIsDisabled() ? " disabled" : "";

        // Determine the style selected
        // 0 - Normal, 1 - Bolded, 2 - Italicized, 3 - Bolded and Italicized
        short fontStyleVal = 0;
        // Bold adds 1 and italic adds 2. For example, weight "bold" with style "italic" gives 3
        // (bold italic), and "normal" with "" gives 0.
        if (mWeight.equals("bold"))
            fontStyleVal++;
        if (mStyle.equals("italic"))
            fontStyleVal = (short) (fontStyleVal + 2);

        // Cases 0 to 3 - individual (style:value) pairs
        // Write the font style selector
        html.append("<select class=\"winFont\"" + disabled + " name=\""+getReqParamID()+":fontstyle\" id=\""+getID()+":fontstyle\">");
        // The posted ":fontstyle" value is this 0 to 3 code, not the separate weight and style
        // strings.
        html.append("<option" + ((0 == fontStyleVal) ? " selected" : "")+ " value=\"0\">" + normal);
        html.append("<option" + ((1 == fontStyleVal) ? " selected" : "")+ " value=\"1\">" + bold);
        html.append("<option" + ((2 == fontStyleVal) ? " selected" : "")+ " value=\"2\">" + italic);
        html.append("<option" + ((3 == fontStyleVal) ? " selected" : "")+ " value=\"3\">" + boldItalic);
        html.append("</select>");
        Map eventMap = new HashMap();
        eventMap.put("change","drawFontSample('" + getID() + "');");
        Map idMap = new HashMap();
        idMap.put(getID()+":fontstyle",eventMap);
        html.append(createScript(idMap));
        return html.toString();
    }

    /**
     * Returns the HTML for the font sample
     * 
     * @return String font sample HTML
     */
    private String getFontSampleHTML() {
        StringBuffer html = new StringBuffer(256);
        String prompt = getMessage("ComponentProperties.TypeFont.EnterText");
        String reverseBG = getMessage("ComponentProperties.TypeFont.ReverseBackground");
        String sample = getMessage("ComponentProperties.TypeFont.SampleText");
        String changeSample = getMessage("ComponentProperties.TypeFont.ChangeSampleText");
        

        // Spaces become &nbsp; so the sample keeps its spacing and stays on one line.
        sample = StringUtil.replaceAll(sample, " ", "&nbsp;");

        // Build the font sample frame and button bar
        html.append("<div style=\"position:relative;width:100%; height:34; background-color:white; padding:1px; overflow:hidden; font-size:12pt;\">");
        // Sample string of text
        html.append("<div id=\""+getID()+":fontsample\" style=\"\">"+sample+"</div>");
        // Change Sample Text Button
        html.append("<img id='"+getID()+":img1' style=\"position:absolute; right:0px; top:1px; cursor:hand;\" src=\"<% context %>/livesite/img/FontSampleTextIcon.gif\"");
        // The prompt and button labels come from message resources.
        html.append(" width=16 height=16 alt=\"" + changeSample + "\">");
        // Reverse Background Button
        html.append("<img id='"+getID()+":img2' style=\"position:absolute; right:17px; top:1px; cursor:hand;\" width=16 height=16");
        html.append(" src=\"<% context %>/livesite/img/FontSampleInverseIcon.gif\" alt=\"" + reverseBG + "\">");
        html.append("</div>");
        // The change-text button prompts with the current sample text as the default. A cancelled
        // or empty answer leaves the sample unchanged. Otherwise the text is written back with
        // each space replaced by "&nbsp;".
        StringBuffer code = new StringBuffer();
        code.append(" var SampleTxt;");
        // The prompt message goes inside a single-quoted JavaScript string, so it is escaped for
        // ECMAScript rather than for HTML.
        code.append(" if ( (SampleTxt = prompt('"+StringEscapeUtils.escapeEcmaScript(prompt)+"', HtmlUtil.getInnerText(this.offsetParent.childNodes[0]) ))");
        code.append(" && SampleTxt && SampleTxt.length > 0  )");
        code.append(" HtmlUtil.setInnerText(this.offsetParent.childNodes[0], SampleTxt.replace(/ /g, '&nbsp;'))");
        Map eventMap1 = new HashMap();
        eventMap1.put("click", code.toString());
        Map eventMap2 = new HashMap();
        // The background toggles between white and black, starting from the white set on the outer
        // div. Any value other than "white" switches back to white.
        eventMap2.put("click", "this.offsetParent.style.backgroundColor = (this.offsetParent.style.backgroundColor=='white') ? 'black' : 'white';");
        Map idMap = new HashMap();
        // Both buttons reach the sample through this.offsetParent.childNodes[0]. The relatively
        // positioned outer div must stay their offsetParent, and the sample div must stay its
        // first child.
        idMap.put(getID()+":img1", eventMap1);
        idMap.put(getID()+":img2", eventMap2);
        html.append(createScript(idMap));
        return html.toString();
    }

    /**
     * Construct and return the input form HTML for the Font property editor.
     * 
     * @return String Property editor input form HTML
     */
    private String getFormHTML() {
        // Controls appear left to right as family, size, style and color. Each builder call also
        // brings its own script block.
        StringBuffer html = new StringBuffer(1024);
        html.append("<table cellpadding=0 cellspacing=0 border=0>");
        html.append("<tr>");
        html.append("<td>" + getFontFamilyHTML() + "</td>");
        html.append("<td style=\"padding-left:3px;\">" + getFontSizeHTML()+ "</td>");
        html.append("<td style=\"padding-left:3px;\">" + getFontStyleHTML() + "</td>");
        html.append("<td style=\"padding-left:2px;\">" + getFontColorHTML()  + "</td>");
        html.append("</tr>");
        html.append("</table>");
        return html.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void getPropertyHTML(StringBuffer html) {
        // Output the font property editor
        html.append("<table cellpadding=1 cellspacing=0 border=0 width=\"100%\">");
        html.append("<tr>");
        // The controls are top-aligned in a narrow cell, and the sample cell takes the remaining
        // width.
        html.append("<td valign=top>").append(getFormHTML()).append("</td>");
        html.append("<td width=\"100%\" style=\"padding-left:10px;\">");
        html.append(getFontSampleHTML());
        html.append("</td>");
        html.append("</tr>");
        html.append("</table>");
    }
    
}
