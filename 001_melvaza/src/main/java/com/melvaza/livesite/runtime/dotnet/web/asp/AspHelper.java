package com.melvaza.livesite.runtime.dotnet.web.asp;

import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides methods generate ASP-specific HTML tags, such as
 * <form runat="server">
 * <ajaxToolkit:ToolkitScriptManager>
 * etc.
 * 
 * Access to the helper class is managed through the rendering config of the request context:
 * {@link #getInstance(RequestContext)}
 */
public class AspHelper
{
    /**
     * getClass() is used so the log category follows the runtime subclass, not always AspHelper.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    public AspHelper()
    {
    }

    /**
     * The method to return the AspHelper instance associated with the RequestContext
     * 
     * @param pRequestContext RequestContext
     * @return AspHelper -- the helper configured in the rendering config, may be null
     */
    public static AspHelper getInstance(RequestContext pRequestContext)
    {
        // The cast assumes every context passed in is a BaseRequestContext; any other type throws
        // ClassCastException. A subclass set in the rendering config changes every tag this helper
        // builds.
        AspHelper helper = ((BaseRequestContext) pRequestContext).getRenderingConfig().getAspHelper();
        if (null != helper && helper.mLogger.isDebugEnabled())
        {
            helper.mLogger.debug("AspHelper:  " + helper);
        }
        return helper;
    }

    /**
     * The method to determine if the current context is for ASP.NET 
     * 
     * @param pRequestContext RequestContext
     * @return boolean - true if the application type for the current site is .NET, else false
     */
    public boolean isDotNet(RequestContext pRequestContext)
    {
        // A context with no site gives a null application type, so this returns false instead of
        // throwing.
        ApplicationType appType = pRequestContext.getSite() != null ? pRequestContext.getSite().getApplicationType() : null;
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("AspHelper.isDotNet():  (appType=" + appType + " == dotnet)=" + (ApplicationType.dotnet == appType));
        }
        return ApplicationType.dotnet == appType;
    }
    
    /**
     * This method returns the attribute key used to save the forms used by this page.
     * <p>
     * The value is defined as: <pre>com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper.serverForm</pre>
     * @return String non-null String object used to access the list of forms used by the current page.
     * @see AspHelper#getFormTagStart()
     * @see AspHelper#getFormTagEnd()
     */
    public String getPageScopeKeyServerForm()
    {
        // Built from AspHelper.class, not getClass(), so every subclass shares the same page scope
        // key.
        return AspHelper.class.getName() + ".serverForm";
    }
    
    /**
     * The method returns the constant value used as the key to the page scope for newly created controls.
     * <p>
     * The value is defined as: <pre>com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper.serverControls</pre>
     * 
     * @return String -- the key used in page scope data to track the controls within an livesite jsp or ftl.
     * @see AspHelper#getServerControls(RequestContext)
     */
    public String getPageScopeKeyServerControls()
    {
        // Same as the form key: the class literal keeps the key identical across subclasses.
        return AspHelper.class.getName() + ".serverControls";
    }
    
    /**
     * The method to return a List of the controls defined by an asp.net compatible jsp or ftl
     * 
     * @param pRequestContext RequestContext
     * @return List&lt;String&gt; - a list of the controls that require special handling.  If the page scope data
     * holds no list under {@link #getPageScopeKeyServerControls()}, a new empty list is stored there and returned.
     */
    public List<String> getServerControls(RequestContext pRequestContext)
    {
        // Unchecked cast; anything else stored under this key must be a List of String, or later
        // reads fail.
        List<String> controls = (List<String>) pRequestContext.getPageScopeData().get(getPageScopeKeyServerControls());
        if (null == controls) 
        {
            // The new list is stored before returning, so later calls in the same page scope get
            // and change this same list.
            controls = new ArrayList<String>();
            pRequestContext.getPageScopeData().put(getPageScopeKeyServerControls(), controls);
        }
        return controls;
    }
    
    /**
     * The method is used to identify a form as ASP.NET by injecting an attribute <pre>runat="server"</pre>.  
     * The default value is "server"
     * 
     * @return String -- the value used as for the attribute value indicating a server form. 
     * @see AspHelper#getServerFormAttribute()
     */
    public String getServerFormValue()
    {
        return "server";
    }
    
    /**
     * The method is used to identify the form attribute key for marking an asp tag (i.e. &lt;form runat="server">&lt;/form>)
     * 
     * The default value is "runat"
     * 
     * @return String -- the value used for the attribute of a server tag.  Default is <pre>runat</pre>
     * @see AspHelper#getServerFormValue()
     */
    public String getServerFormAttribute()
    {
        return "runat";
    }
    
    /**
     * The name of the attribute used to uniquely identifier a control when rendering on the client side tag
     * 
     * @return String -- the default value is 'ID'
     */
    public String getIdAttribute()
    {
        return "ID";
    }
    
    /**
     * This method generates a start tag for a form, with the attribute specified as {@link #getServerFormAttribute()}, 
     * and a value specified by {@link #getServerFormValue()}, and the quotes used are specified by the parameter pQuotes
     * 
     * @param pQuotes String -- either <pre>"</pre> or <pre>'</pre>
     * @return String -- a start <form> tag with the runat attribute-value set (e.g. &lt;form runat="server">)
     */
    public String getFormTagStart(String pQuotes)
    {
        StringBuilder sb = new StringBuilder().append("<form ");
        // pQuotes is inserted as given; with a double quote the result is <form runat="server">.
        sb.append(getServerFormAttribute()).append("=").append(pQuotes).append(getServerFormValue()).append(pQuotes).append(">");
        return sb.toString();
    }
    
    /**
     * This method generates a start tag for a form, with the attribute specified as {@link #getServerFormAttribute()}, 
     * and a value specified by {@link #getServerFormValue()}, and the quotes used are specified by the method {@link #getDefaultQuote()}
     * @return String -- a start <form> tag with the runat attribute-value set (e.g. &lt;form runat="server">)
     */
    public String getFormTagStart()
    {
        return getFormTagStart(getDefaultQuote());
    }
    
    /**
     * This method returns a valid end form tag.
     * @return String -- the end of a form tag
     */
    public String getFormTagEnd()
    {
        return "</form>";  
    }
    
    /**
     * The method to return the default quote string
     * @return String -- the double quote <pre>"</pre>
     */
    public String getDefaultQuote()
    {
        return "\"";
    }
    
    /**
     * Check to make sure there are valid characters in the tag name, only colons or characters, allows namespaced tags, as ASP
     * should always return namespaced tags
     * @param pTagName String -- the string value to check as a valid tag
     * @throws IllegalArgumentException -- this method performs several checks, and if the input is blank, invalid characters, 
     * multiple colons, colon at the beginning or end, then this exception is thrown
     */
    protected void validateTagName(String pTagName) throws IllegalArgumentException
    {
        // isBlank rejects null, empty and whitespace-only names before any character is checked.
        if (StringUtils.isBlank(pTagName)) 
        {
            throw new IllegalArgumentException("Invalid tag name (must not be blank)");
        }
        
        char c;
        int len = pTagName.length();
        boolean foundColon = false;
        for (int i = 0; i < len; i++)
        {
            c = pTagName.charAt(i);
            
            // Only ASCII letters and the colon pass; "asp:Label" is accepted, while "asp:Label1"
            // and "my-tag" throw.
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (':' != c)) 
            {
                throw new IllegalArgumentException("Invalid character '" + c + "' in tag name: " + pTagName);
            }
            if (':' == c) 
            {
                // A colon first or last is rejected, so ":Label" and "asp:" throw and both prefix
                // and local name are non-empty.
                if (0 == i || i == len - 1) 
                {
                    throw new IllegalArgumentException("Invalid position for character ':' in tag name: " + pTagName);
                }
                // A second colon throws, so "a:b:c" fails even though each colon sits inside the
                // name.
                if (foundColon) 
                {
                    throw new IllegalArgumentException("Invalid number of characters ':' in tag name: " + pTagName);
                }
                
                foundColon = true;
            }
        }
    }

    
    /**
     * This method generates a server-specific control, i.e. it includes an attribute runat="server" 
     * 
     * @param pTagValue -- tag must not be null or empty and can only contain letters and a single colon
     * @param pIdValue -- the value to use for the id attribute value; if null, the id attribute is omitted
     * @param pAdditionalKeyValuePairs String - can be null and is a plain String to be used as additional runtime attributes,
     * such as onclick, title, class, style, etc.
     * @return -- a fully formed tag using the default quotes as defined by {@link #getDefaultQuote()}
     * @see AspHelper#createServerControl(String, String, String, String)
     */
    public String createServerControl(String pTagValue, String pIdValue, String pAdditionalKeyValuePairs)
    {
        return createServerControl(pTagValue, pIdValue, pAdditionalKeyValuePairs, getDefaultQuote());
    }
    
    /**
     * This method generates a server-specific control, i.e. it includes an attribute runat="server".  
     * If the parameter pIdValue is null, the id attribute is excluded from the tag
     * 
     * @param pTagValue -- tag must not be null or empty and can only contain letters and a single colon
     * @param pIdValue -- the value to use for the id attribute value; if null, the id attribute is omitted
     * @param pAdditionalKeyValuePairs String - can be null and is a plain String to be used as additional runtime attributes,
     * such as onclick, title, class, style, etc.
     * @param pQuotes -- can be either <pre>"</pre> or <pre>'</pre> 
     * @return String -- a fully formed tag using the quotes given by pQuotes
     * @see AspHelper#getIdAttribute() 
     */
    public String createServerControl(String pTagValue, 
                                      String pIdValue, 
                                      String pAdditionalKeyValuePairs, 
                                      String pQuotes)
    {
        // Validation runs before any markup is built, so a bad tag name throws and nothing is
        // returned; the id and extra attributes are appended as given.
        validateTagName(pTagValue);
        
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(pTagValue);
        // The runat attribute always comes right after the tag name, ahead of ID and any extra
        // attributes.
        buf.append(" ").append(getServerFormAttribute()).append("=").append(pQuotes).append(getServerFormValue()).append(pQuotes);
        if (null != pIdValue) 
        {
            // Only null omits the attribute; an empty id still produces ID="".
            buf.append(" ").append(getIdAttribute()).append("=").append(pQuotes).append(pIdValue).append(pQuotes);
        }
        if (null != pAdditionalKeyValuePairs) 
        {
            buf.append(" ").append(pAdditionalKeyValuePairs);
        }
        // Always self-closing: ("asp:Label", "L1", null) gives <asp:Label runat="server"
        // ID="L1"/>.
        buf.append("/>");
        
        return buf.toString();
    }

    
    /**
     * This method returns the tag used for the ScriptManager, i.e. <pre>ajaxToolkit:ToolkitScriptManager</pre> 
     * @return String -- the default script manager tag name
     */
    public String getScriptManagerTag()
    {
        return "ajaxToolkit:ToolkitScriptManager";
    }
    
    /**
     * This method returns the id value for the script manager
     * @return String -- the default value of the id attribute is 'ScriptManager1'
     */
    public String getScriptManagerIdValue()
    {
        return "ScriptManager1";
    }
    
    /**
     * This method returns the additional attributes used for the ScriptManager tag
     * @return String -- the extra attributes, null by default
     */
    public String getScriptManagerExtraAttributes()
    {
        return null;
    }
    
    /**
     * The method to return the control for the ScriptManager
     * @return String - return the server form control for the ToolkitScriptManager
     * @see AspHelper#getScriptManagerTag()
     */
    public String createScriptManager()
    {
        // With the defaults this yields <ajaxToolkit:ToolkitScriptManager runat="server"
        // ID="ScriptManager1"/>; the tag passes validateTagName because it has letters and one
        // inner colon.
        return createServerControl(this.getScriptManagerTag(), this.getScriptManagerIdValue(), this.getScriptManagerExtraAttributes());
    }
    
    
    /**
     * Fixed string holding a type name and an assembly name separated by a comma.
     */
    public String getScriptManagerTypeName()
    {
        return "AjaxControlToolkit.ToolkitScriptManager,AjaxControlToolkit";
    }
    
    

}
