package com.melvaza.livesite.external.runtime.example;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.page.PageTokenVariable;

import java.io.PrintWriter;

/**
 * This class is used inline in pages to substitute custom tokens using a standard velocity syntax.
 * First, a token $XYZ is inserted into a page.  Then the token is substituted using the syntax provided
 * in extending PageTokenVariable class:
 *
 * <li/>$sample(([site path]/contentType/pathToContent), $XYZ)
 *
 */
public class PageTokenVariableSample extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;

    /**
     * This override and preRender only delegate to the parent, so removing them changes nothing.
     */
    @Override
    public void init(BaseRequestContext context)
    {
        // default behavior
        super.init(context);
    }


    @Override
    public void preRender(BaseRequestContext context)
    {
        // default behavior
        super.preRender(context);
    }

    /**
     * Writes the token name from the parent class inside bold markup; for a token $XYZ the page
     * gets "<b>$XYZ has been replaced with this text</b>".
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
        /*
         *
         * 1. Do some work, examples
         *    - load some data
         *    - create some data
         *    - inject into context
         *
         * 2. Now that contextual data has been set as part of a parameter or context that individual
         *    templatlets/velocity templates/jsps can reference, print the html
         *
         */
        writer.print("<b>$"+ mTokenName +" has been replaced with this text</b>");
    }
}
