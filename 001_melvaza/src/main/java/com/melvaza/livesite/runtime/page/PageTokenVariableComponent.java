package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.concurrent.StringLock;
import com.melvaza.livesite.common.util.DebuggingUtils;
import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.Key;
import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Page token for one component. preRender transforms the component whose ID is the token parameter
 * into a token container, and render writes that container out.
 */
public class PageTokenVariableComponent extends PageTokenVariable
{
	private static final long serialVersionUID = 1L;
	public static final String NAME = "COMPONENT";
	public static final String TOKEN = '$' + NAME;
	public static final String ESTUDIOXSL = "com/melvaza/xsl/runtime/embedded-layout.page.xsl";
	/**
	 * Removes in-context-edit and dcr-item-paths attributes, along with any spaces before them,
	 * and accepts single- or double-quoted values. For example, <div in-context-edit='x'> becomes
	 * <div>.
	 */
	public static final Pattern REGEX_IN_CONTEXT_EDIT_ATTRIBUTES = Pattern.compile(" *\\b(in-context-edit|dcr-item-paths)=('[^']*'|\"[^\"]*\")");
	/**
	 * Default constructor. This component needs no parameter.
	 */
	public PageTokenVariableComponent()
	{
	}
	
	public void init( BaseRequestContext context )
	{
		// TODO Warn if there is a parameter for this token.
	}
	
	/**
	 * Transforms the component for the current token parameter. At runtime a component
	 * with a cache time that is not being submitted is rendered through the component
	 * cache; otherwise it is rendered without caching.
	 */
	public void preRender( BaseRequestContext context )
	{
		// The finally block puts back the outer component and its ID (none and "0" at page level) even
		// when the transform throws, so later tokens never run under this component's ID.
		RuntimeComponent outer = (RuntimeComponent) context.getThisComponent();
		String outerId = context.getComponentId();
		try
		{
			// Find the component within the model.
			RuntimeComponent component = getComponent(context); 
			
			// Add it to the transformation stack
			context.setThisComponent(component);
			
			//Sets the current component ID with the value of the token parameter.  
			context.setComponentId( mParameter );
			// Caching applies only at runtime, only with a non-zero cache time, and only when this
			// component is not the target of the submit. A submitted component always renders
			// fresh.
			boolean isSubmit = context.isSubmit(mParameter);  
			long ttl = component.getCacheTime(); 
			if ( context.isRuntime() && ( ttl != 0 ) && !isSubmit )
			{
				renderAndCache( context, component );
			}
			else
			{
				renderNoCache( context, component );
			}
		}
		finally
		{
			// Remove it from the transformation stack
			context.setThisComponent( outer );
			context.setComponentId( outerId );
		}
	}
	
	/**
	 * Method is called for rendering and caching in the managed runtime. 
	 * @param context  
	 * @param component  
	 */  
	protected void renderAndCache( BaseRequestContext context, RuntimeComponent component )
	{
		Key key = getCacheKey(context,component);
		ComponentCacheData componentData = null;
		
		if ( mLogger.isDebugEnabled() )
		{
			mLogger.debug( "Cached rendering and tokenizing of component: "
					+ mParameter );
		}

		// Check if data is in cache
		componentData = (ComponentCacheData) getComponentCache(context).get( key);

		// Data was not in cache, so generate it and add it to the cache
		if ( null == componentData )
		{
			componentData = new ComponentCacheData( mParameter );

			// Capture PageScopeData changes performed by the transform
			Map< String, Object> originalData = context.getPageScopeData();
			// The transform writes page scope data into the component's own map, so that data can
			// be cached with it and merged into the page later. The page's map is put back right
			// after the transform.
			context.setPageScopeData( componentData.getPageScopeData() );

			ComponentTransformData xformDataObj = transformComponent(context, component);
			context.setPageScopeData( originalData );
			String xformData = xformDataObj.getData();

			// Only at runtime does error output pass through the getCustomExceptionMessage hook.
			if ( xformDataObj.isError() && context.isRuntime() )
			{
				xformData = getCustomExceptionMessage( context, xformData );
			}
			
			if ( context.isRuntime() || context.isPreview() || context.isGenHTML() )
			  xformData = REGEX_IN_CONTEXT_EDIT_ATTRIBUTES.matcher( xformData ).replaceAll( "" );
			 
			// The output is parsed after the edit attributes are stripped, so the cached container
			// never holds them.
			componentData.getComponentTokenPole().parseNodes( xformData );

			// Optimismically assume no uncached nested tokens
			componentData.getComponentTokenPole().init( context );

			// Store model in cache too for use by page components
			componentData.setModel( xformDataObj.getModel() );

			// Only error-free results are cached. An error result serves this request only and is
			// transformed again on the next one.
			if ( !xformDataObj.isError() )
			{
			  // The lookup above is outside this lock, so concurrent misses on the same key may
			  // each transform the component. The lock orders only the puts, and the last put
			  // stays in the cache.
			  StringLock lock = StringLock.get(key.toString());
			  synchronized(lock)
			  {
				  getComponentCache(context).put(key, componentData, component.getCacheTime());
			  }
			}
			else
			{
				processError( xformDataObj, component, context );
			}
		}
		
		// This runs on every request, cache hit or miss, so the tokens in the container are
		// pre-rendered per request.
		componentData.getComponentTokenPole().preRender( context );

		// If page scope data has been stored then merge it into the page data.
		if ( componentData.getPageScopeData().size() > 0 )
		{
			// Merge the local page scope data with the parent page scope data
			mergeComponentScopeDataToPageScopeData(componentData, context);
		}
				
		// Add the page tokens used for the render phase to the context
		context.getThisComponentRenderingData().setPageTokens(componentData.getComponentTokenPole());
		// The render phase reads both the tokens and the model from the rendering data, so both
		// must be set here.
		context.getThisComponentRenderingData().setModel( componentData.getModel() );
	}
	
	/**
	 * Takes the page scope data stored in the component data object and merges it into the page's 
	 * scope data
	 * @param componentData The component cache data object for the currently processing
	 * component, which could have its own pagescopedata
	 * @param context
	 */
	protected void mergeComponentScopeDataToPageScopeData(ComponentCacheData componentData, BaseRequestContext context)
	{
		// Merge rules: component_custom_skin is skipped, and title goes to the page title.
		// Keywords are appended with a comma, other keys with a space, and an absent or empty page
		// value is replaced. For example, keywords "a,b" plus "c" gives "a,b,c", and "x" plus "y"
		// gives "x y".
		for (String key : componentData.getPageScopeData().keySet()) 
		{
			if(key.equals("component_custom_skin"))
			{
				// skip it so we do not overwrite the page custom skin.
				continue;
			}
			Object existingValue = context.getPageScopeData().get(key);
			Object componentValue = componentData.getPageScopeData().get(key);
			// The title is not stored in the page scope map; it replaces the page title.
			if (key.equals("title"))
			{
			    // Overwrite PageScopeTitle if one has been set on the page
			    context.setPageTitle( componentValue.toString() );
			} 
			else if ( null != existingValue )
			{
				String base = existingValue.toString();
				// An empty existing value is replaced outright, so the result never starts with a
				// separator.
				if ( base.length() > 0 )
				{
					if(key.equals("keywords"))
					{
						// a comma separated list. 
						context.getPageScopeData().put( key, base + ',' + componentValue.toString() );
					}
					else
					{
						context.getPageScopeData().put( key, base + ' ' + componentValue.toString() ); 
					}
				}
				else
				{
					context.getPageScopeData().put( key, componentValue.toString() ); 
				}
			} 
			else
			{
				context.getPageScopeData().put( key, componentValue.toString() );
			}	
		}
	}

	/**
	 * This method will be called to actually process uncached components, 
	 * either in preview/runtime mode or in staging mode
	 * 
	 * @param context
	 * @param component
	 */
	protected void renderNoCache( BaseRequestContext context, RuntimeComponent component )
	{
		
		if ( mLogger.isDebugEnabled() )
		{
			mLogger.debug( "Uncached rendering and tokenizing of component: "
					+ mParameter );
		}
		
		ComponentCacheData componentData = new ComponentCacheData( mParameter );
		// Capture PageScopeData changes performed by the transform
		Map< String, Object> originalData = context.getPageScopeData();
		context.setPageScopeData( componentData.getPageScopeData() );

		ComponentTransformData xformDataObj = transformComponent(context, component);
		context.setPageScopeData( originalData );
		
        // The begin and end comments are added only for the embedded-layout stylesheet. They are
        // added before error substitution and attribute stripping. With component ID "7" the
        // output reads <!--ls:begin[component-7]-->...<!--ls:end[component-7]-->.
        if (context.getPageLayoutConfig().getLayout().getStylesheet().equals(ESTUDIOXSL)) 
        {
        	// if the style sheet is a variation on the default stylesheet,
        	// then we have to add the Optimost comments
        	String componentId = context.getComponentId();
        	String optimostHeaderComment = 
        		"<!--ls:begin[component-" + componentId + "]-->";
        	String optimostFooterComment = 
        		"<!--ls:end[component-" + componentId + "]-->";
        	StringBuffer componentHtmlData = new StringBuffer(xformDataObj.getData());
        	
        	componentHtmlData.insert(0, optimostHeaderComment);
        	componentHtmlData.insert(componentHtmlData.length(), optimostFooterComment);
        	
        	xformDataObj.setData(componentHtmlData.toString());
        }
        
		String xformData = xformDataObj.getData();
		if ( xformDataObj.isError() && context.isRuntime())
		{
			xformData = getCustomExceptionMessage( context, xformData );
		}

		if ( context.isRuntime() || context.isPreview() || context.isGenHTML() )
		  xformData = REGEX_IN_CONTEXT_EDIT_ATTRIBUTES.matcher( xformData ).replaceAll( "" );

		componentData.getComponentTokenPole().parseNodes( xformData );
		
		// TODO:Optimization: overriden getCustomExceptionMessage may not return any PageTokens. 
		componentData.getComponentTokenPole().init( context );
		componentData.setModel( xformDataObj.getModel() );

		// On this path an error result is still tokenized, pre-rendered and handed to the render
		// phase; it is only reported, never skipped.
		if ( xformDataObj.isError() )
		{
			processError( xformDataObj, component, context );
		}
			componentData.getComponentTokenPole().preRender( context );

			// If page scope data has been stored then merge it into the page data.
			if ( componentData.getPageScopeData().size() > 0 )
			{
				// Merge the local page scope data with the parent page scope data
				mergeComponentScopeDataToPageScopeData( componentData, context);
			}

			// Add the page tokens used for the render phase to the context
			context.getThisComponentRenderingData().setPageTokens(
					componentData.getComponentTokenPole() );
			context.getThisComponentRenderingData().setModel(
					componentData.getModel() );
			
	}
	
	/**
	 * Returns RuntimeComponent object that represents for the current component ID.
	 * 
	 * @param context
	 * @return
	 */
	protected RuntimeComponent getComponent( BaseRequestContext context )
	{
		RuntimePage page = context.getPage();
		RuntimeComponent component = page.getComponent(mParameter);
		return component;
	}
	/**
	 * Calculates a cache key for the component.
	 * 
	 * @param context
	 * @param component
	 * @return
	 */
	protected Key getCacheKey( BaseRequestContext context, RuntimeComponent component)
	{
		Key key = component.getCacheKey(context);
		
		return key;
	}
	
	protected Cache getComponentCache(BaseRequestContext context)
	{
		RuntimePage page = context.getPage();
		
		return page.getComponentCache();

	}
	
	/**
	 * Calls appropriate transform method on the component in order to
	 * generate the content for the component
	 * 
	 * @param context
	 * @param component
	 * @return
	 */
	protected ComponentTransformData transformComponent(BaseRequestContext context, RuntimeComponent component)
	{
		ComponentTransformData xformDataObj = component.transform(context, null); 
		
		return xformDataObj;
	}
	
	/**
	 * Processes with any errors that were detected while transforming a
	 * component
	 * 
	 * @param transformData
	 * @param component
	 * @param context
	 */
	protected void processError(ComponentTransformData transformData, 
			RuntimeComponent component, BaseRequestContext context) 
	{
		// Each request keeps one map of component ID to stack trace, created on the first error. A
		// later error for the same ID replaces the earlier entry.
		mLogger.error("Component exception occured. For a context dump, set logging to debug. \n" + transformData.getStackTrace());
		if(mLogger.isDebugEnabled())
		{
			String message = "renderNoCache: Uncached component generated an error\r\n-----START:Data-----\r\n" 
				+ transformData.getData() 
				+ "\r\n-----END:Data-----\r\n-----START:CONTEXT-----\r\n" + context 
				+ "\r\n-----END:CONTEXT-----\r\n";
			
			mLogger.debug(message);
		}

		HttpServletRequest request = context.getRequest();

		Map errors = (Map)request.getAttribute(
				BaseRequestContext.COMPONENT_ERROR_ATTRIBUTE);

		if (errors == null)
		{
			errors = new HashMap();
			request.setAttribute(BaseRequestContext.COMPONENT_ERROR_ATTRIBUTE, errors);
		}

		errors.put( component.getID(), transformData.getStackTrace());
	}
	
	/**
	 * Renders the page tokens produced for the component
	 */
	public void render( PrintWriter writer, BaseRequestContext context ) throws Exception
	{
		// Lookup component.
		RuntimeComponent component = getComponent(context);
		
		// Backup Component ID and the outer component before Pre/Poste component logic
		String oldCompId = context.getComponentId();
		RuntimeComponent oldComponent = (RuntimeComponent) context.getThisComponent();

		// Like preRender, render restores the component and its ID the caller had.
		try
		{
			// Add it to the transformation stack
			context.setComponentId(mParameter);
			context.setThisComponent(component);
			
			// Debug markers appear only in preview, with debug logging on, and never for .NET
			// pages.
			boolean showDebug = context.isPreview() && mLogger.isDebugEnabled() && !AspHelper.getInstance(context).isDotNet(context) ;
			if(showDebug)
			{
				DebuggingUtils.writePreComponent(context, writer, mParameter);
			}
	        // Write out OptimostPreComponentBodyTag.BEGIN_COMPONENT
	        // variations: either the begin-edit comment or a string of empty comments
	        OptimostUtils.writePreComponent(context, writer);	        
			// This relies on preRender having stored this component's tokens in the rendering
			// data.
			PageTokenContainer componentTokens = context.getThisComponentRenderingData().getPageTokens();

			// Render the page using the appropriate page tokens
			componentTokens.render( writer, context );
			
			// Write out OptimostPostComponentBodyTag.SUFFIX_END
			// variations: either the end-edit comment or a string of empty comments
			OptimostUtils.writePostComponent(context, writer);
			if(showDebug)
			{
				DebuggingUtils.writePostComponent(context, writer, mParameter);
			}
		}
		finally
		{
			// Remove it from the transformation stack
			context.setThisComponent( oldComponent );
			context.setComponentId(oldCompId);
		}

		
	}
	
	public void emit( PrintWriter writer ) throws Exception 
	{
		// With parameter "5" this writes "$COMPONENT[5]". The parameter must not be null here.
		String str = TOKEN + '[' + mParameter.toString() + ']';
		writer.print(str);
	}
	
	/**
	 * Returns this token as an xml element
	 * @return
	 */
	public Element toElement()
	{
		return toElement( "PageToken" );
	}
	
	/**
	 * Returns this token as an xml element with a tag name of elementName
	 * @param elementName
	 * @return
	 */
	public Element toElement( String elementName )
	{
		Element pageToken = DocumentHelper.createElement( elementName );
		pageToken.addAttribute( "Class", this.getClass().getName() );
		
		// A null parameter is written as "0", the same ID preRender resets to.
		pageToken.addAttribute("ComponentId", StringUtils.defaultString(mParameter,"0"));
		
		return pageToken;
	}
	
	/**
	 * Hook method that can be over-ridden to create custom error messages during runtime
	 * @param context
	 * @param exceptionData
	 * @return
	 */
    public String getCustomExceptionMessage(
                                  BaseRequestContext context,
                                  String exceptionData)
    {
        // By default the transform output is returned unchanged.
        return exceptionData;
    }
}
