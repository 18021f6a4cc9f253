/*
 * Holds one skin: its name, default flag, page type, required page layout, rendering engine,
 * content type and stylesheet text, plus a link to the owning PageComponent. The setters for page
 * type, required layout and content type turn null and the literal string "null" into a fallback,
 * so their getters never return null. The stylesheet text lives in a StylesheetWrapper that setXSL
 * replaces and getXSL reads. The copy constructor copies every field except the parent component.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.xml.StylesheetWrapper;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Stylesheet implements Serializable
{
    static final long          serialVersionUID        = 1411683220944704582L;
    protected static final Log LOGGER                  = LogFactory.getLog( Stylesheet.class );

    /** * reference to the Component that contains this Stylesheet * */
    protected PageComponent    mParent                 = null;
    private String             mSkinName               = "";
    private boolean            mIsDefault              = false;
    protected StylesheetWrapper mXSL                   = null;
    protected String           mSkinPageType           = "";
    protected String           mSkinRequiredPageLayout = "";
    /**
     * Defaults to "xsl"; setSkinRenderingEngine stores its argument without any null check.
     */
    protected String           mSkinRenderingEngine    = "xsl";
    /**
     * Starts equal to DEFAULT_CONTENT_TYPE, the same value setSkinContentType falls back to.
     */
    protected String           mSkinContentType        = "text/html";

    private static final String DEFAULT_CONTENT_TYPE = "text/html";

    public Stylesheet()
    {
    }

    /**
     * The parent is not copied, so the copy stays unattached until setComponent runs; the
     * stylesheet goes into a new wrapper built from the source's wrapper.
     */
    public Stylesheet( Stylesheet stylesheet )
    {
        mSkinName = stylesheet.mSkinName;
        mIsDefault = stylesheet.mIsDefault;
        mSkinPageType = stylesheet.mSkinPageType;
        mSkinContentType = stylesheet.mSkinContentType;
        mSkinRequiredPageLayout = stylesheet.mSkinRequiredPageLayout;
        mSkinRenderingEngine = stylesheet.mSkinRenderingEngine;
        mXSL = new StylesheetWrapper( stylesheet.mXSL );
    }
    
    public PageComponent getComponent()
    {
        return mParent;
    }

    public void setComponent( PageComponent pageComponent )
    {
        mParent = pageComponent;
    }

    public String getSkinName()
    {
        return mSkinName;
    }

    public void setSkinName( String skinName )
    {
        mSkinName = skinName;
    }

    public boolean getIsDefault()
    {
        return mIsDefault;
    }

    public void setIsDefault( boolean isDefault )
    {
        mIsDefault = isDefault;
    }

    /**
     * mXSL is null on an instance made with the no-argument constructor, so setXSL must run before
     * this call or it throws NullPointerException.
     */
    public String getXSL()
    {
        return mXSL.getStylesheet();
    }

    public void setXSL( String xsl )
    {
        // Each call replaces the wrapper instead of changing the existing one.
        mXSL = new StylesheetWrapper( xsl, true );
    }
    
    /**
     * Prints the six scalar fields one per line; only when deferXML is false does it add the
     * wrapper between rows of asterisks, which keeps logs short when the stylesheet is large.
     */
    public String toString( boolean deferXML )
    {
        StringBuffer buff = new StringBuffer();
        buff.append( "mSkinName=[" ).append( mSkinName ).append( "]\n" );
        buff.append( "mSkinPageType=[" ).append( mSkinPageType ).append( "]\n" );
        buff.append( "mSkinContentType=[" ).append( mSkinContentType )
                .append( "]\n" );
        buff.append( "mSkinRequiredPageLayout=[" ).append(
                mSkinRequiredPageLayout ).append( "]\n" );
        buff.append( "mSkinRenderingEngine=[" ).append( mSkinRenderingEngine )
                .append( "]\n" );
        buff.append( "mIsDefault=[" ).append( mIsDefault ).append( "]\n" );
        
        if ( !deferXML )
        {
            buff.append("******************************************************************\n" );
            buff.append("******************************************************************\n" );
            buff.append("Stylesheet\n").append( mXSL ).append("\n");
            buff.append("******************************************************************\n" );
            buff.append("******************************************************************\n" );    
        }
        
        return ( buff.toString() );
    }

    /**
     * Always includes the stylesheet text.
     */
    public String toString()
    {
        return this.toString( false );
    }

    public String getSkinPageType()
    {
        return mSkinPageType;
    }

    public void setSkinPageType( String skinPageType )
    {
        // null and "null" both become "", and "home" is kept as is; setSkinRequiredPageLayout
        // below follows the same rule.
        mSkinPageType = null != skinPageType && !skinPageType.equals("null") ? skinPageType : "";
    }

    public String getSkinRequiredPageLayout()
    {
        return mSkinRequiredPageLayout;
    }

    public void setSkinRequiredPageLayout( String skinRequiredPageLayout )
    {
        mSkinRequiredPageLayout = null != skinRequiredPageLayout && !skinRequiredPageLayout.equals("null") ? skinRequiredPageLayout : "";
    }

    public String getSkinContentType()
    {
        return mSkinContentType;
    }

    public void setSkinContentType( String skinContentType )
    {
        // null or "null" here falls back to "text/html" rather than "".
        mSkinContentType = null != skinContentType && !skinContentType.equals("null") ? skinContentType : DEFAULT_CONTENT_TYPE;        
    }

    public String getSkinRenderingEngine()
    {
        return mSkinRenderingEngine;
    }

    public void setSkinRenderingEngine( String renderingEngine )
    {
        mSkinRenderingEngine = renderingEngine;
    }


}
