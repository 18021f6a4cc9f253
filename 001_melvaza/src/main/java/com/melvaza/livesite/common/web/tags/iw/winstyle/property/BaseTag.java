/*
 * Base for property-editor tags that emit HTML fragments, built on the localized message lookup of
 * MessageResourceTag. Each instance holds a raw id and name, exposed as "$PROPERTY_ID[...]" or
 * "$PROPERTY_ID{...}" tokens that the two patterns can split apart again. The button builders
 * write div markup followed by an inline script from createScript that attaches click handlers to
 * those divs. buildOptimizedActionButtons and isOptimizedSection read the group, control and
 * page-editor flag from an enclosing OptimizedSection tag, and getCloneGroupId gives properties
 * their clone-group ids on first use.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.tags.MessageResourceTag;
import com.melvaza.livesite.model.property.BaseProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.RandomStringUtils;

public abstract class BaseTag extends MessageResourceTag {
    /**
     * we are serializable.
     */
    private static final long serialVersionUID = 1;

    /**
     * OptimizedSection uses this as the starting value of its height.
     */
    protected static final short GROUP_BASE_HEIGHT = 17;
    protected static final short NON_GROUPED_BASE_HEIGHT = 2;

    // internal use only, ALL-FALSE, TT-FALSE, etc...
    protected static final String GRANT_NONE_PERM = "FF";
    protected static final String GRANT_ONLY_PERM = "TF";
    protected static final String GRANT_PASS_PERM = "TT";

    protected static final short ALT = 0;
    protected static final short SRC = 1;

    /**
     * Attribute name written into the optimized wrapper and button markup to carry the control
     * property's clone-group id.
     */
    protected static final String ATTRIBUTE_CLONE_GROUP_ID = "clone-group-id";

    // Message Resources Labels
    protected static final String MESSAGE_RESOURCE_REPLICANT_CREATED = "ComponentProperties.NewReplicantCreated";
    /**
     * Keys passed to getMessage; the three optimize keys below become the title tooltips of the
     * optimized action buttons.
     */
    protected static final String MESSAGE_RESOURCE_VALUE_LABEL = "ComponentProperties.Value";
    protected static final String MESSAGE_RESOURCE_SHORTNAME_LABEL = "ComponentProperties.ShortName";
    protected static final String MESSAGE_RESOURCE_MAKE_CONTROL = "ComponentProperties.OptimizeMakeControl";
    protected static final String MESSAGE_RESOURCE_OPTIMIZE_ADD = "ComponentProperties.OptimizeAdd";
    protected static final String MESSAGE_RESOURCE_OPTIMIZE_DELETE = "ComponentProperties.OptimizeDelete";

    /**
     * Starts false and changes only through setOptimizable or its string form setIsOptimizable.
     */
    private boolean mIsOptimizable = false;

    /** local static reference to the JSO Property ID format string. */
    public static final String PROPERTY_ID_PREFIX = "$PROPERTY_ID[";
    public static final String PROPERTY_ID_SUFFIX = "]";
    public static final String REQUEST_PARAM_PREFIX = "$PROPERTY_ID{";
    public static final String REQUEST_PARAM_SUFFIX = "}";

    /** local static reference to the $PROPERTY_ID regular expression patterns. */
    public static final Pattern REQUEST_PARAM_REGEX = Pattern.compile("(.*)\\$PROPERTY_ID\\{(.*)\\}(.*)");
    /**
     * Both patterns are greedy, so "a$PROPERTY_ID[x]b" gives groups "a", "x", "b", but
     * "$PROPERTY_ID[a]x]" gives "a]x" as group 2, and with two tokens group 1 takes everything up
     * to the last one.
     */
    public static final Pattern PROPERTY_ID_REGEX = Pattern.compile("(.*)\\$PROPERTY_ID\\[(.*)\\](.*)");


    /** returns a remote tokenized class piece. */
    public static String getTokenizedID(final String id)
    {
        // For id "abc" this yields "$PROPERTY_ID[abc]"; a null id gives "$PROPERTY_ID[null]"
        // through string concatenation.
        return PROPERTY_ID_PREFIX + id + PROPERTY_ID_SUFFIX;
    }

    /** returns a remote tokenized class piece. */
    public static String getRequestParameterID(final String id)
    {
        // For id "abc" this yields "$PROPERTY_ID{abc}", the brace form matched by
        // REQUEST_PARAM_REGEX.
        return REQUEST_PARAM_PREFIX + id + REQUEST_PARAM_SUFFIX;
    }

    /**
     * Raw id as set on the tag; getID and getReqParamID only ever return it wrapped, so an unset
     * id comes back as "$PROPERTY_ID[]".
     */
    private String mID = ""; //$NON-NLS-1$
    public String getID()
    {
        return getTokenizedID(mID);
    }
    public void setID(final String id)
    {
        mID = id;
    }

    public String getReqParamID()
    {
        return getRequestParameterID(mID);
    }

    private String mName = ""; //$NON-NLS-1$
    public String getName()
    {
        return mName;
    }
    public void setName(final String name)
    {
        mName = name;
    }

    /**
     * Returns id and name to their empty defaults so a reused tag instance starts clean;
     * subclasses call this once output is written.
     */
    protected void reset()
    {
        mID = ""; //$NON-NLS-1$
        mName = ""; //$NON-NLS-1$
    }

    protected String buildReplicantActionButtons(final BaseProperty property)
    {
        // findAttribute searches the page, request, session and application scopes, so any
        // non-null "disableReplication" in any of them suppresses every replicant button.
        final Object replicationOverride = pageContext.findAttribute("disableReplication");
        if (!property.isReplicatable() || replicationOverride != null) return "";
        final StringBuffer buf = new StringBuffer(512);

        // Delete is switched off only for a sole replicant (first and last at once); move up is
        // off for the first and move down off for the last, so a middle replicant gets all three
        // active.
        final String delete = (property.isFirstReplicant() && property.isLastReplicant()) ? "replicant-action-delete-off" : "replicant-action-delete";
        final String moveup = !property.isFirstReplicant() ? "replicant-action-moveup" : "replicant-action-moveup-off";
        final String movedn = !property.isLastReplicant() ? "replicant-action-movedown" : "replicant-action-movedown-off";

        // One six-character suffix is shared by the four ids, keeping this call's buttons apart
        // from other rows on the same page.
        final String randomId = RandomStringUtils.randomAlphanumeric(6);
        final String copyId = "replicant_action_copy_" + randomId;
        final String deleteId = "replicant_action_delete_" + randomId;
        final String moveUpId = "replicant_action_moveUp_" + randomId;
        final String moveDownId = "replicant_action_moveDown_" + randomId;

        buf.append("<div id=" + copyId + " action='copy' class='replicant-action-copy'>&nbsp;</div>");
        buf.append("<div id=" + deleteId + " action='delete' class='").append(delete).append("'>&nbsp;</div>");
        buf.append("<div id=" + moveUpId + " action='moveUp' class='").append(moveup).append("'>&nbsp;</div>");
        buf.append("<div id=" + moveDownId + " action='moveDown' class='").append(movedn).append("'>&nbsp;</div>");

        // A single handler map is shared by all four ids, so every button runs the same click
        // code.
        final String code = "doReplicantAction(this);";
        final Map<String,String> eventMap = new HashMap<String, String>();
        eventMap.put("click", code);

        final Map<String,Map<String,String>> idMap = new HashMap<String, Map<String, String>>();
        idMap.put(copyId, eventMap);
        idMap.put(deleteId, eventMap);
        idMap.put(moveUpId, eventMap);
        idMap.put(moveDownId, eventMap);

        // The script is appended after the divs because it queries them by id when it runs and
        // only finds elements already parsed.
        buf.append(createScript(idMap));

        return buf.toString();
    }
    
    protected String buildOptimizedActionButtons(final BaseProperty property)
    {
    	// Non-optimizable properties get no buttons and no wrapper at all.
    	if (!property.isOptimizable()) return "";
    	
    	final StringBuffer buf = new StringBuffer(512);
		// Relies on this tag being nested inside an OptimizedSection; the group and its control
		// come from that ancestor.
		final OptimizedSection optimizedSection = (OptimizedSection) TagSupport.findAncestorWithClass(this, OptimizedSection.class);
    	// A property counts as the control when its id equals the control's id; the control gets
    	// the "-off" classes for both delete and swap.
    	final boolean isControl = optimizedSection.getOptimizedGroup().getControl().getID().equals(property.getID());
        final String delete = isControl ? "replicant-action-delete-off" : "replicant-action-delete";
        final String swap = isControl ? "replicant-action-swap-off" : "replicant-action-swap";
        
        final String randomId = RandomStringUtils.randomAlphanumeric(6);
    	final String copyId = "replicant_action_copy_"+randomId;
    	final String deleteId = "replicant_action_delete_"+randomId;
    	final String swapId = "replicant_action_swap_"+randomId;
    	
        buf.append("<div action='copy' id='").append(copyId).append("' class='replicant-action-copy'");
        buf.append(" title='").append(getMessage(MESSAGE_RESOURCE_OPTIMIZE_ADD)).append("'>&nbsp;</div>");
        buf.append("<div action='delete' id='").append(deleteId).append("' class='").append(delete).append("'");
        buf.append(" title='").append(getMessage(MESSAGE_RESOURCE_OPTIMIZE_DELETE)).append("'>&nbsp;</div>");
        buf.append("<div action='swap' id='").append(swapId).append("' class='").append(swap).append("'");
        buf.append(" title='").append(getMessage(MESSAGE_RESOURCE_MAKE_CONTROL)).append("'>&nbsp;</div>");
        
        final String code = "doReplicantAction(this);";
        final Map<String,String> eventMap = new HashMap<String, String>();
        eventMap.put("click", code);

        final Map<String,Map<String,String>> idMap = new HashMap<String, Map<String, String>>();
        idMap.put(copyId, eventMap);
        idMap.put(deleteId, eventMap);
        idMap.put(swapId, eventMap);
        
        buf.append(createScript(idMap));

        String finalHtml = buf.toString();

        // With two or more items the wrapper gets "optimizedPropertyOn"; a group holding only its
        // control gets "optimizedPropertyOff".
        final int numOfOptimizedItems = optimizedSection.getOptimizedGroup().getProperties().size();
        final String optimizedPropertyClass = numOfOptimizedItems > 1 ? "optimizedPropertyOn" : "optimizedPropertyOff";
        // Taken from the control, so every item rendered in the group carries the same clone-group
        // id in its wrapper; calling this may assign the control a new id.
        final String replicantSourceId = getCloneGroupId(optimizedSection.getOptimizedGroup().getControl());

    	finalHtml = "<div class='optimizedItemDecorations optimizedItemToggle " + optimizedPropertyClass + "' " +
    	ATTRIBUTE_CLONE_GROUP_ID + "='" + replicantSourceId + "' " +
    	"style='float:right'>" + finalHtml + "</div>";
        
        return finalHtml;
    }

    /**
     * True only when an OptimizedSection ancestor exists, the given id equals that section's
     * control clone-group id, this tag is optimizable and the section is in page-editor mode.
     */
    protected boolean isOptimizedSection(final String cloneGroupId)
    {
        final OptimizedSection optimizedSection =
        	(OptimizedSection)TagSupport.findAncestorWithClass(this, OptimizedSection.class);

    	if (optimizedSection != null)
    	{
        	final String controlCloneGroupId = getCloneGroupId(optimizedSection.getOptimizedGroup().getControl());    		
    		if (!cloneGroupId.equals(controlCloneGroupId)) return false;
    		return isOptimizable() && optimizedSection.isPageEditor();
    	}
    	return false;
    }
    
    public boolean isOptimizable()
    {
    	return mIsOptimizable;
    }
    
    /**
     * String form of the flag for use as a JSP attribute, returning "true" or "false".
     */
    public String getIsOptimizable()
    {
        return String.valueOf(isOptimizable());    	
    }

    public boolean isOptimizationEnabled()
    {
    	// The request attribute must be a String; when it is missing Boolean.valueOf gives false,
    	// and only a case-insensitive "true" enables optimization.
    	final String strOptimizationEnabled = (String)pageContext.getRequest().getAttribute("isOptimostEnabled");
    	return Boolean.valueOf(strOptimizationEnabled);
    }
    
    public void setOptimizable(final boolean isOptimizable)
    {
    	mIsOptimizable = isOptimizable;
    }
    
    /**
     * Boolean.parseBoolean treats null and anything other than a case-insensitive "true" as false.
     */
    public void setIsOptimizable(final String isOptimizable)
    {
    	setOptimizable(Boolean.parseBoolean(isOptimizable));
    }

    /**
     * Assigns a fresh id only when the property's id is empty and then returns the stored value,
     * so repeated calls for one property return the same id.
     */
    public String getCloneGroupId(final BaseProperty property)
    {
		if (property.getCloneGroupID().length() == 0)
		{
			final String cloneGroupID = UniqueIDGenerator.newStringID36();
			property.setCloneGroupID(cloneGroupID);
		}
		return property.getCloneGroupID();
    }
    
    /**
     * For each id, selects every element whose id attribute equals it, so duplicate ids are all
     * covered, and adds one listener per event entry. The 'listener' marker stops a second script
     * for the same id from binding the handlers twice. Wrapping the code in a plain function makes
     * "this" the clicked element, which the handler code passes on. For {a:{click:c}} the output
     * adds a click listener running c to each element with id "a".
     */
    public String createScript(final Map<String,Map<String,String>> map)
    {
    	final StringBuilder script = new StringBuilder();
    	script.append("<script type='text/javascript'>");

    	for (final Map.Entry<String,Map<String,String>> hm : map.entrySet()) {
    		script.append("var elements = document.querySelectorAll(\"*[id='"+hm.getKey()+"']\");");
    		script.append("for(var i=0;i<elements.length;i++){");
   			script.append("if(!elements[i].hasAttribute('listener')){");
    		final Map<String,String> value = hm.getValue();
    		for(final Map.Entry<String, String> entry : value.entrySet()){
    			script.append("elements[i].addEventListener('"+entry.getKey()+"', function(event) { "+entry.getValue()+"});");
    		}
    		script.append("} elements[i].setAttribute('listener','true');}");
       	}
      	script.append("</script>");
    	return script.toString();
    }
}
