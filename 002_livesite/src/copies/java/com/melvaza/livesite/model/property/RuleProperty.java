/*
 * A RuleProperty is a multi-select property whose selected options name rules, backed by a dom4j
 * element. setValue parses a comma-separated list into new selected options, numbered in input
 * order. setValues(Collection, String[]) reorders the options or rebuilds them against a
 * collection of available rules. The stop-on-first-true flag, action parameters and content types
 * are read from the element on first access and then cached in fields. processDatum turns a
 * serialized element into ordered value and display lists, and getDependantURIs maps each selected
 * value to a rule URI.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.model.page.PageAttributes;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.system.RulesFileType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class RuleProperty extends SelectMultipleProperty {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT_ACTION_PARAMETERS = "ActionParameters";
    public static final String ELEMENT_CONTENT_TYPES = "ContentTypes";
    public static final String ELEMENT_CONTENT_TYPE = "ContentType";

    /**
     * These three fields start null and are filled by their getters on first call. After that,
     * edits to the element are not seen by those getters.
     */
    protected Boolean mIsStopOnFirstTrue;
    protected Map<String, String> mActionParameters;
    protected List<String> mContentTypes;

    public RuleProperty(Element element) {
        super(null, element);
    }

    public RuleProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    public RuleProperty(Replicant r) {
        super(r);
    }

    /**
     * Ignores whether values are external: it returns the values of selected options in the order
     * getOptions yields them, or an empty array when none is selected.
     */
    public String[] getValues() {
        SelectOption[] options = getOptions();
        List optionVector = new ArrayList();
        for (int i = 0; i < options.length; i++) {
            if (options[i].getIsSelected()) {
                optionVector.add(options[i].getValue());
            }
        }

        String[] values = new String[optionVector.size()];
        Iterator i = optionVector.iterator();
        int cnt = 0;
        while (i.hasNext()) {
            values[cnt] = (String) i.next();
            cnt++;
        }
        return values;
    }
    
    /**
     * Handles sorting as well as changes
     */
    public boolean setValues(Collection rules, String[] values) {
        SelectOption[] options = getOptions();
        // Counts all options, selected or not, against the requested values. Any difference skips
        // the reorder loop and goes straight to a rebuild.
        boolean isChanged = options.length != values.length;

        // first just handle sorting of existing options
        for (int i = 0; i < options.length && isChanged == false; i++) {
            boolean thisIsSelected = options[i].getIsSelected();
            int thisOrder = options[i].getOrder();
            options[i].setIsSelected(false);
            for (int j = 0; j < values.length; j++) {
                if (options[i].getValue().equals(values[j])) {
                    options[i].setIsSelected(true);
                    options[i].setOrder(j + 1);
                }
            }
            if (thisIsSelected != options[i].getIsSelected() || thisOrder != options[i].getOrder()) {
                isChanged = true;
            }
        }

        // if something changed, rebuild
        if (isChanged) {
            // The rebuild replaces every option. For each requested value in turn, the first bean
            // in rules with an equal value is added as a selected option, with its position in
            // values as Order. A value with no matching bean is dropped.
            removeOptions();
            for (int i = 0; i < values.length; i++) {
                Iterator iter = rules.iterator();
                while(iter.hasNext()) {
                    LabelValueBean option = (LabelValueBean) iter.next();
                    if (option.getValue().equals(values[i])) {                        
                        Element optionNode = addOption(option);
                        optionNode.addAttribute("Order", Integer.toString(i + 1));
                        optionNode.addAttribute("Selected", Constants.TRUE);
                        break;
                    }
                }
            }
        }

        // True when a rebuild happened; false means the options already matched both the selection
        // and the order.
        return isChanged;
    }
    
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append(super.toString());
        buff.append("Rule {");
        buff.append("  Values="); buff.append(getValue());
        buff.append("\n  ActionParameters="); buff.append(mActionParameters);
        buff.append("\n  mContentTypes="); buff.append(mContentTypes);
        buff.append("\n  mIsStopOnFirstTrue="); buff.append(mIsStopOnFirstTrue);
        buff.append("\n  mEventVisitor="); buff.append(getEventVisitor());
        buff.append("}\n");
        return buff.toString();
    }

    /**
     * Ensures results is in correct order
     *
     * @param h Hashtable that result will be accumulated in.
     * @param e Element representing a select multiple if all selected options are included in the
     *          Hashtable. whether or not all options are included depends on the property.
     */
    public static void processDatum(com.melvaza.livesite.common.util.Hashtable h, Element e) {
        String name = BaseProperty.getName(e);
        // Reads only options whose Selected equals Constants.TRUE. Each one needs an Order
        // attribute plus Display and Value children.
        List options = e.selectNodes("Option[@Selected='" + Constants.TRUE + "']");
        int length = options.size();
        Hashtable displays = new Hashtable(length);
        Hashtable values = new Hashtable(length);
        Iterator it = options.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            String order = el.attributeValue("Order");
            if (null == order) {
                throw new RuntimeException("Missing required attribute Order: " + e.asXML());
            }
            // Display and value share the same Order key, so the sort below keeps each pair
            // together.
            displays.put(order, el.element("Display").getText());
            values.put(order, el.element("Value").getText());
        }

        List sortedDisplays = new ArrayList();
        List sortedValues = new ArrayList();
        // The key order from StringUtil.getLongComparator fixes the order of both lists.
        Enumeration enm = displays.sortedKeys(StringUtil.getLongComparator());
        while (enm.hasMoreElements()) {
            Object key = enm.nextElement();
            sortedDisplays.add(displays.get(key));
            sortedValues.add(values.get(key));
        }

        // With no selected option, both lists are empty and are still appended; the superclass
        // version returns early instead.
        h.append(name + "Display", sortedDisplays);
        h.append(name, sortedValues);
    }

    public void calculatePageAttributes(PageAttributes attributes) {
        // do nothing
    }

    /**
     * Both optimization checks answer false for every rule property.
     */
    public boolean isOptimizable() {
        return false;
    }

    public boolean canBeOptimized() {
        return false;
    }

    /**
     * Checks only the Replicatable flag; superclass validation is not invoked here.
     */
    public void validate(List l) {
        // Boolean.valueOf accepts "true" in any letter case; an absent attribute defaults to
        // Constants.FALSE.
        boolean isRep = Boolean.valueOf(mElement.attributeValue("Replicatable", Constants.FALSE))
                .booleanValue();
        // If this is true, generate an error - not allowed for Rule Property
        if (isRep) {
            l.add(new PropertyError(new String[] { getID() }, "ComponentProperties.Error.Validation.repltruenotallowed"));
        }
    }


    public boolean setValue(String compoundValue) {
        List<LabelValueBean> ruleLVBeans = new ArrayList<LabelValueBean>();
        // Parse comma delimited list
        if (StringUtils.isNotBlank(compoundValue)) {
            // Pieces are not trimmed, and String.split drops trailing empty pieces, so "a,b,"
            // gives two entries.
            String[] values = compoundValue.split(",");
            for (String value : values) {
                String ruleName = RulesFileType.RULE.getRuleName(value);
                LabelValueBean lvBean = new LabelValueBean(RulesFileType.getRuleFileName(ruleName), ruleName);
                ruleLVBeans.add(lvBean);
            }
        }

        // Old options are cleared first. The parsed ones are then added as selected options with
        // Order 1, 2, 3 and so on, in input order.
        removeOptions();
        int order = 1;
        for (LabelValueBean option : ruleLVBeans) {
            Element optionNode = addOption(option);
            optionNode.addAttribute("Order", String.valueOf(order++));
            optionNode.addAttribute("Selected", Constants.TRUE);
        }

        return true;// Always return true
    }

    public boolean isStopOnFirstTrue() {
        if (null == mIsStopOnFirstTrue) {
            // A missing attribute reads as false, and the result is cached.
            mIsStopOnFirstTrue = Boolean.parseBoolean(mElement.attributeValue("StopOnFirstTrue", "false"));
        }

        return mIsStopOnFirstTrue;
    }

    public String getEventVisitor() {
        return mElement.attributeValue("EventVisitor");

    }

    public Map<String, String> getActionParameters() {
        if (null == mActionParameters) {

            // Built once. Each Param child maps its Name attribute to its text, and a repeated
            // Name keeps the last text. Without an ActionParameters element, the map stays empty.
            mActionParameters = new HashMap<String, String>();
            Element eActionParameters = mElement.element(ELEMENT_ACTION_PARAMETERS);
            if (null != eActionParameters) {
                List<Element> params = eActionParameters.elements("Param");
                for (Element eParam : params) {
                    mActionParameters.put(eParam.attributeValue("Name"), eParam.getText());
                }
            }
       }

        // Returns the cached map itself, so changes made by callers persist.
        return mActionParameters;
    }

    public List<String> getContentTypes() {
        if (null == mContentTypes) {
            // Adds each ContentType child's text in document order. Without a ContentTypes
            // element, the list stays empty.
            mContentTypes = new LinkedList<String>();
            Element eContentTypes = mElement.element(ELEMENT_CONTENT_TYPES);
            if (null != eContentTypes) {
                List<Element> types = eContentTypes.elements(ELEMENT_CONTENT_TYPE);
                for (Element type : types) {
                    mContentTypes.add(type.getText());
                }
            }
        }

        return mContentTypes;
    }

    public Set getDependantURIs(EndUserSite site) {
      // Builds one rule URI from the relative vpath of each selected value.
      String[] values = getValues();
      Set<DependentURI> relativeVPaths = new HashSet<DependentURI>(values.length);

      for (String value : values) {
        String relativeVPath = RulesFileType.RULE.getRelativeVpath(value);
        relativeVPaths.add(DependentURI.createRuleURI(relativeVPath));
      }
      return relativeVPaths;
    }
}
