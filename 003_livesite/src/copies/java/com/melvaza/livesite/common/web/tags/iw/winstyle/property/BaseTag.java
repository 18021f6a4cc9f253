/*
 * Builds the shared identifiers and action-button HTML that property tags emit. A property id is
 * wrapped in one of two token forms, `$PROPERTY_ID[...]` or `$PROPERTY_ID{...}`, and the matching
 * regex constants split such text back into the part before, the id and the part after. The button
 * builders read flags from the given property. The optimized variant also finds the enclosing
 * OptimizedSection tag and compares the property against that section's control property.
 * Clone-group ids are created lazily and stored on the property, so every later caller reads the
 * same id.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.tags.MessageResourceTag;
import com.melvaza.livesite.model.property.BaseProperty;

import java.util.regex.Pattern;

/**
 * Base property tag class.
 */
public abstract class BaseTag extends MessageResourceTag {
    private static final long serialVersionUID = 1L;

    public  static final String PROPERTY_ID_PREFIX      = "$PROPERTY_ID[";
    public  static final String PROPERTY_ID_SUFFIX      = "]";
    public  static final String REQUEST_PARAM_PREFIX    = "$PROPERTY_ID{";
    public  static final String REQUEST_PARAM_SUFFIX    = "}";

    /**
     * Both leading and middle groups are greedy, so the match uses the last marker and the last
     * closing brace. For example, "a$PROPERTY_ID{x}b" yields groups "a", "x" and "b"; the bracket
     * pattern below behaves the same way.
     */
    public static final Pattern REQUEST_PARAM_REGEX     = Pattern.compile("(.*)\\$PROPERTY_ID\\{(.*)\\}(.*)");
    public static final Pattern  PROPERTY_ID_REGEX       = Pattern.compile("(.*)\\$PROPERTY_ID\\[(.*)\\](.*)");    
    
    /** The client height when a group property is collapsed. */
    protected static final short GROUP_BASE_HEIGHT = 17;
        
    /** The client height when a nested not-expanded property is collapsed. */
    protected static final short NON_GROUPED_BASE_HEIGHT = 2;

    protected static final String GRANT_NONE_PERM = "FF";
    protected static final String GRANT_ONLY_PERM = "TF";
    protected static final String GRANT_PASS_PERM = "TT";
    
    protected static final short ALT = 0;
    protected static final short SRC = 1;
    
    /** Attribute name holding the clone group id. */      
    protected static final String ATTRIBUTE_CLONE_GROUP_ID = "clone-group-id";
    
    protected static final String MESSAGE_RESOURCE_REPLICANT_CREATED      ="ComponentProperties.NewReplicantCreated";    
    protected static final String MESSAGE_RESOURCE_VALUE_LABEL            = "ComponentProperties.Value";
    protected static final String MESSAGE_RESOURCE_SHORTNAME_LABEL        ="ComponentProperties.ShortName";    
    protected static final String MESSAGE_RESOURCE_MAKE_CONTROL           = "ComponentProperties.OptimizeMakeControl"; 
    protected static final String MESSAGE_RESOURCE_OPTIMIZE_ADD           = "ComponentProperties.OptimizeAdd";
    protected static final String MESSAGE_RESOURCE_OPTIMIZE_DELETE        = "ComponentProperties.OptimizeDelete";    
    private boolean mIsOptimizable = false;
      
    /**
     * findAttribute searches page, request, session and application scopes, so a
     * "disableReplication" attribute in any scope suppresses the buttons and yields an empty
     * string.
     */
    protected String buildReplicantActionButtons(BaseProperty property) {     
            
        Object replicationOverride = pageContext.findAttribute("disableReplication");
        if(property.isReplicatable() && replicationOverride == null) {

            StringBuffer buf = new StringBuffer(512);

            // Delete is disabled only for a sole replicant, one that is both first and last. In
            // that case all three of delete, move-up and move-down get their "-off" class; copy is
            // never disabled.
            String delete = (property.isFirstReplicant() && property.isLastReplicant())
                ? "replicant-action-delete-off"
                : "replicant-action-delete";

            String moveup = (property.isFirstReplicant())
                ? "replicant-action-moveup-off"
                : "replicant-action-moveup";

            String movedn = (property.isLastReplicant())
                ? "replicant-action-movedown-off"
                : "replicant-action-movedown";

            buf.append("<div action='copy' class='replicant-action-copy'");
            buf.append(" onclick='doReplicantAction(this);'>&nbsp;</div>");

            buf.append("<div action='delete' class='").append(delete).append("'");
            buf.append(" onclick='doReplicantAction(this);'>&nbsp;</div>");

            buf.append("<div action='moveUp' class='").append(moveup).append("'");
            buf.append(" onclick='doReplicantAction(this);'>&nbsp;</div>");

            buf.append("<div action='moveDown' class='").append(movedn).append("'");
            buf.append(" onclick='doReplicantAction(this);'>&nbsp;</div>");

            return buf.toString();
        }

        return "";
    }
    
    /**
     * Expects to be nested inside an OptimizedSection tag, because the ancestor lookup result is
     * used without a null check. Non-optimizable properties get an empty string before that lookup
     * happens.
     */
    protected String buildOptimizedActionButtons(BaseProperty property) {                   
        if(property.isOptimizable() == false){
            return "";
        }
        StringBuffer buf = new StringBuffer(512);
        OptimizedSection optimizedSection = (OptimizedSection) findAncestorWithClass(this, OptimizedSection.class);       
        // The group's control property is matched by id. For it, delete and swap get their "-off"
        // class, while copy stays active.
        boolean isControl = optimizedSection.getOptimizedGroup().getControl().getID().equals(property.getID());        
        String delete = (isControl) ? "replicant-action-delete-off" : "replicant-action-delete";        
        String swap   = (isControl) ? "replicant-action-swap-off"   : "replicant-action-swap";
      
        buf.append("<div action='copy' class='replicant-action-copy'").append(" title='").append(getMessage(MESSAGE_RESOURCE_OPTIMIZE_ADD)).append("' ");
        buf.append(" onclick='doReplicantAction(this);'>&nbsp;</div>");                
        buf.append("<div action='delete' class='").append(delete).append("'").append(" title='").append(getMessage(MESSAGE_RESOURCE_OPTIMIZE_DELETE)).append("' ");
        buf.append(" onclick='doReplicantAction(this);'>&nbsp;</div>");                
        buf.append("<div action='swap' class='").append(swap).append("'").append(" title='").append(getMessage(MESSAGE_RESOURCE_MAKE_CONTROL)).append("' ");
        buf.append(" onclick='doReplicantAction(this);'>&nbsp;</div>");     
 
        String finalHtml = buf.toString();
        int numOfOptimizedItems= optimizedSection.getOptimizedGroup().getProperties().size();
        // A group with more than one member gets "optimizedPropertyOn"; a group with one member
        // gets "optimizedPropertyOff".
        String optimizedPropertyClass = (numOfOptimizedItems > 1) ? "optimizedPropertyOn" : "optimizedPropertyOff";
        // This call may assign and store a new clone-group id on the control. The wrapper
        // therefore carries the same id that the section header and isOptimizedSection later read.
        String replicantSourceId = getCloneGroupId(optimizedSection.getOptimizedGroup().getControl());
        finalHtml = 
        		"<div class='optimizedItemDecorations optimizedItemToggle " + optimizedPropertyClass + "' " +
        				ATTRIBUTE_CLONE_GROUP_ID + "='" + replicantSourceId +
        				"' style='float:right'>" + 
        				finalHtml + "</div>";              

        return finalHtml;
    }

    /**
     * @param id
     * @return the id wrapped in $PROPERTY_ID[] token
     */
    public static String getTokenizedID(String id) {
        // For example, "42" becomes "$PROPERTY_ID[42]", which PROPERTY_ID_REGEX captures back as
        // "42".
        return PROPERTY_ID_PREFIX + id + PROPERTY_ID_SUFFIX;
    }

    /**
     * @param id 
     * @return the id wrapped in $PROPERTY_ID{} token
     */
    public static String getRequestParameterID(String id) {
        return REQUEST_PARAM_PREFIX + id + REQUEST_PARAM_SUFFIX;
    }

    /**
     * A property's persistant id.
     */
    private String mID = "";
    /**
     * The stored value stays raw. getID and getReqParamID each wrap it on every call, so setID
     * must receive the bare id, not a tokenized one.
     */
    public String getID() {
        return getTokenizedID(mID);
    }
    public void setID(String id) {
        mID = id;
    }
    public String getReqParamID() {
        return getRequestParameterID(mID);
    }

    /**
     * A property's name.
     */
    private String mName = "";
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }

    //----------------------------------------------------
    // Lifecycle:
    //----------------------------------------------------

    /**
     * Resets the property, clearing data in preparation for the next property.
     */
    protected void reset() {
        // Tags may be reused by the container, so clearing these fields keeps one property's id
        // and name from leaking into the next.
        mID = "";
        mName = "";
    }
    
    /**
     * Returns true only when an enclosing OptimizedSection exists, its control's clone-group id
     * equals the given one, this tag is optimizable, and the section is in page-editor mode. The
     * lookup itself may assign the control a clone-group id.
     */
    protected boolean isOptimizedSection(String cloneGroupId){
    	OptimizedSection optimizedSection = (OptimizedSection) findAncestorWithClass(this, OptimizedSection.class);
        if(optimizedSection != null) {        	
        	String controlCloneGroupId = getCloneGroupId(optimizedSection.getOptimizedGroup().getControl());
	        if(!cloneGroupId.equals(controlCloneGroupId)) {
	            return false;                
	        }
	        return (isOptimizable() && optimizedSection.isPageEditor());            
        }
        return false;
   }

   /**
    * @return value of mIsOptimizable
    */
   public boolean isOptimizable(){
	   return mIsOptimizable;
   }

   public String getIsOptimizable(){
	   return String.valueOf(isOptimizable());
   }
   
   public boolean isOptimizationEnabled(){
		// Boolean.valueOf yields false for a missing attribute or any text other than "true" in
		// any case. The result is then unboxed to boolean.
		String strOptimizationEnabled = (String) pageContext.getRequest().getAttribute("isOptimostEnabled");
		return Boolean.valueOf(strOptimizationEnabled);
   }
   
   /**
    * Sets value of mIsOptimizable
    * @param isOptimizable
    */
   public void setOptimizable(boolean isOptimizable){
	   mIsOptimizable = isOptimizable;
   }
   
   public void setIsOptimizable(String isOptimizable){
	   // Only "true" in any letter case enables optimization; null or any other text sets it to
	   // false.
	   setOptimizable(Boolean.parseBoolean(isOptimizable));
   }
   
   /**
    * An empty id is replaced with a newly generated one and written back to the property, so
    * repeated calls return the same value. The property's current id must not be null, because its
    * length is read.
    */
   public String getCloneGroupId(BaseProperty property){        
       if(property.getCloneGroupID().length() == 0) {
           String cloneGroupID = UniqueIDGenerator.newStringID36();
           property.setCloneGroupID(cloneGroupID);                
       }       
       return property.getCloneGroupID();
   }   
}
