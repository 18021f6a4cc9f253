package com.melvaza.livesite.runtime.page.contentscriptlet;

import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.ContentScriptletConfiguration;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletExecutors;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * Static entry point that runs contentscriptlet interpretation on the shared executor. It also
 * exposes the names of the message, content and scripts parameters.
 */
public final class ContentScriptletInterpreter {
	
	/** Logging instance. */
	private static transient Log logger = LogFactory.getLog( ContentScriptletConfiguration.class );
	
    public static String getParamNameMessage() {
		return paramNameMessage;
	}

	private static String paramNameMessage = "message";

	public static String getParamNameContent() {
		return paramNameContent;
	}

	private static String paramNameContent = "content";

	public static String getParamNameScripts() {
		return paramNameScripts;
	}

	private static String paramNameScripts = "scripts";

	
	private ContentScriptletInterpreter() {
	}

    /**
     * Interpret all configured contentscriptlets on the given raw content.
     * 
     * @param context
     *            Containing the context of the current contentscriptlet.
     * @return Pre-Processed XML document.
     */
    public static Document interpretContentScriptlets( final ContentScriptletContext context ) {
        try {

            final String content = context.getContent();

            // Nothing to interpret, so the context's current document is returned unchanged.
            if( ( content == null ) || ( content.isEmpty() ) ) {
                return context.getDoc();
            }

        	// pick an available worker thread from the pool, and execute the script as a future.
            if( ContentScriptletExecutors.getExecutorServiceForScriptlets() instanceof ThreadPoolExecutor) {
            	((ThreadPoolExecutor) ContentScriptletExecutors.getExecutorServiceForScriptlets()).purge();
            }
            final ContentScriptletCallable myCallable = new ContentScriptletCallable( context, null );
            final Future<Document> callableResult = ContentScriptletExecutors.submitScriptlet( myCallable, 300L );
            
            //for the tracking of this callable
            myCallable.setMyFuture(callableResult);

            // wait for the contentscriptlet to be finished to be executed (and its interpreted XML)
            context.setDoc( callableResult.get() );

        } catch( final Throwable e ) {
        	// Any failure, including an execution or interruption error, is logged and then
        	// passed on to the caller as an unchecked exception.
        	if( e instanceof InterruptedException ) {
        		Thread.currentThread().interrupt();
        	}
        	logger.warn("Exception thrown: " + e + " - " + e.getMessage() + "\n" + LogHelper.getStackTrace( e ));
        	throw new IllegalStateException( "Contentscriptlet interpretation failed", e );
        }
        return context.getDoc();
    }
}
