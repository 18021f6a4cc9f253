/*
 * JSP link tag for TeamSite nodes that overrides two steps of its parent tag. getIcon picks rule,
 * segment, action or condition images for matching non-directory files, adding a suffix for lock
 * and modification state from getIconStatePortion, and defers to the parent for everything else.
 * doEndTag sets a localized description when a page, template or end-user form is marked as
 * eStudio or a page or site file is under site migration, then lets the parent finish the tag.
 */
package com.melvaza.livesite.ui.teamsite;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.sharedutils100.TUserMessage;
import com.melvaza.ui.base.widget.LinkTag;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NodeLinkTag extends com.melvaza.ui.teamsite.filesys.tag.NodeLinkTag
{
    private static final Log LOGGER = LogFactory.getLog( NodeLinkTag.class );

    /**
     * Shared image folder for all four rule-related icon families, appended after the context
     * path.
     */
    private static final String RULES_IMAGE_DIR = "/livesite/img/rules/";

    public NodeLinkTag()
    {
    }

    public NodeLinkTag( LinkTag link, PageContext page, Object objectToCheck ) throws JspException
    {
        super( link, page, objectToCheck );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melvaza.ui.teamsite.filesys.tag.NodeLinkTag#getIcon()
     */
    @Override
    public String getIcon()
    {
        String icon = null;

        CSNode node = getNode();
        String vpath = node.getVPath().toString();
        VPathHelper vpathHelper = VPathHelper.getInstance();
        String contextPath = getContextPath();
        // node kind: 1 = file, 2 = directory
        int kind = 1;
        try
        {
            kind = node.getKind();
        }
        catch( CSException e )
        {
        }
        if( kind != 2 )
        {
            // Checks run in this order and the first match wins. Example: context path "/iw-cc"
            // and a rule file locked by the current user in its own area give
            // "/iw-cc/livesite/img/rules/rule_locked.gif".
            if( vpathHelper.isRuleFile( vpath ) )
            {
                icon = new StringBuilder().append( contextPath ).append( RULES_IMAGE_DIR ).append( "rule" )
                        .append( getIconStatePortion( node, getCSClient() ) ).toString();
            }
            else if( vpathHelper.isSegmentFile( vpath ) )
            {
                icon = new StringBuilder().append( contextPath ).append( RULES_IMAGE_DIR ).append( "segment" )
                        .append( getIconStatePortion( node, getCSClient() ) ).toString();
            }
            else if( vpathHelper.isActionFile( vpath ) )
            {
                icon = new StringBuilder().append( contextPath ).append( RULES_IMAGE_DIR ).append( "action" )
                        .append( getIconStatePortion( node, getCSClient() ) ).toString();
            }
            else if( vpathHelper.isConditionFile( vpath ) )
            {
                icon = new StringBuilder().append( contextPath ).append( RULES_IMAGE_DIR ).append( "condition" )
                        .append( getIconStatePortion( node, getCSClient() ) ).toString();
            }
            else
            {
                icon = super.getIcon();
            }
        }
        else
        {
            icon = super.getIcon();
        }

        return icon;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melvaza.ui.teamsite.filesys.tag.NodeLinkTag#doEndTag()
     */
    @Override
    public int doEndTag() throws JspException
    {
        VPathHelper vpathHelper = VPathHelper.getInstance();
        CSNode node = super.getNode();
        Locale locale = this.getLocale();
        
        try
        {
            // Only files are inspected; the casts to CSSimpleFile below depend on this kind check.
            if( node != null && node.getKind() == 1 )
            {
                String vpath = node.getVPath().toString();
                if( vpathHelper.isPage( vpath ) || vpathHelper.isTemplate( vpath )
                        || vpathHelper.isEndUserForm( vpath ) )
                {
                    CSExtendedAttribute isEStudioAttr = ( (CSSimpleFile) node).getExtendedAttribute( "TeamSite/LiveSite/IsEstudio" );
                    String isEStudioTemp = isEStudioAttr == null ? null : isEStudioAttr.getValue();
                    // Only a case-insensitive "true" counts; a missing attribute or any other text
                    // leaves the description unchanged.
                    boolean isEstudio = isEStudioTemp == null ? false : Boolean.parseBoolean( isEStudioTemp);
                    if( isEstudio )
                    {
                    	String message = "";
                    	// snippet, page, or end user form node
                    	if ( vpathHelper.isEndUserForm( vpath )) {
                    		message = "estudio.euform.edit_disable";
                    	}
                    	else {
                    		// Template is the remaining case, since this block is entered only for
                    		// pages, templates and end-user forms.
                    		message = vpathHelper.isPage( vpath ) ? "estudio.page.edit_disable" : "estudio.template.edit_disable";
                    	}
                    	setDescription( TUserMessage.LocalizeMessage( locale, message, "com.melvaza.ui.teamsite.filesys" ) );
                    }
                }
                // Runs after the eStudio check, so for a page that is both eStudio-marked and in
                // migration the migration message replaces the earlier description.
                if( vpathHelper.isPage( vpath ) || vpathHelper.isSiteFile( vpath ) ) {
                	//site.properties file
                	//TeamSite/LiveSite/SitePubMigration/status=InProgress
                	CSExtendedAttribute isInMigration = ( (CSSimpleFile) node).getExtendedAttribute( "TeamSite/LiveSite/SitePubMigration/status" );
                	// Case-insensitive, so "inprogress" also counts; no attribute means no
                	// migration.
                	boolean inMigration = isInMigration == null ? false : "InProgress".equalsIgnoreCase(isInMigration.getValue());
                	if ( inMigration ) {
                		String message = "estudio.site.in_migration";
                        setDescription( TUserMessage.LocalizeMessage( locale, message, "com.melvaza.ui.teamsite.filesys" ) );
                	}
                	
                }
            }
        }
        catch( CSException e )
        {
            //if can't figure out the folder, abandon it.
        }           	
        // Reached even after a CSException, which skips only the remaining description checks, so
        // the parent's end-tag handling still runs.
        return super.doEndTag();
    }

    /**
     * Returns the icon file-name suffix from the file's state: locked in its own area by the
     * current user gives "_locked.gif", any other lock gives "_locked_padlock.gif", unlocked but
     * modified gives "_modified.gif", otherwise ".gif". getIcon passes only non-directory nodes,
     * as the cast to CSFile requires.
     */
    private static String getIconStatePortion( CSNode node, CSClient csclient )
    {
        CSFile file = (CSFile) node;
        String retVal = ".gif";
        try
        {
            if( file.isLocked() )
            {
                CSVPath lockAreaVPath = file.getLockAreaVPath();
                CSVPath fileAreaVPath = file.getVPath().getArea();
                // Both area and owner must match; a lock by the same user in another area still
                // shows the padlock.
                if( lockAreaVPath.equals( fileAreaVPath ) && file.getLockOwner().equals( csclient.getCurrentUser() ) )
                {
                    retVal = "_locked.gif";
                }
                else
                {
                    retVal = "_locked_padlock.gif";
                }
            }
            else if( file.isModified() )
            {
                retVal = "_modified.gif";
            }
        }
        catch( CSException ex )
        {
            // Each branch assigns retVal only after its state calls return, so any failure yields
            // the plain ".gif" suffix and is logged at debug level only.
            LOGGER.debug( "", ex );
        }

        return retVal;
    }
}
