/*
 * Holds the rendering engine for processor subclasses through a plain setter and getter; the
 * engine stays null until setRenderingEngine is called.
 */
package com.melvaza.livesite.runtime.rendering.templating;

import com.melvaza.livesite.model.rendering.RenderingEngine;

public abstract class BaseRenderingEngineProcessor implements RenderingEngineProcessor {

    private RenderingEngine renderingEngine;

    public void setRenderingEngine(RenderingEngine renderingEngine){
        this.renderingEngine = renderingEngine;
    }

    public RenderingEngine getRenderingEngine(){
        return renderingEngine;
    }
}
