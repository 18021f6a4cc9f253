package com.melvaza.livesite.external.runtime.example;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.page.PageTokenVariable;

import java.io.PrintWriter;

/**
 *  Sample implementation of a simple PageTokenVariable. This example demonstrates a simple behavior:
 *  <ul>
 *      <li>replace the token with a bold text naming the token</li>
 *  </ul>
 */
public class PageTokenVariableSample extends PageTokenVariable {
    private static final long serialVersionUID = 1L;

    /**
     * init and preRender add nothing to the superclass behaviour.
     */
    @Override
    public void init(BaseRequestContext context) {
        super.init(context);
    }

    @Override
    public void preRender(BaseRequestContext context) {
        super.preRender(context);
    }

    @Override
    public void render(PrintWriter out, BaseRequestContext context) throws Exception {
        // Writes the token name, prefixed with '$', in bold in place of the token.
        out.print("<b>$" + mTokenName + " has been replaced with this text</b>");
    }

}
