package com.melvaza.livesite.runtime.rendering.templating;

import com.melvaza.livesite.model.rendering.RenderingEngine;

/**
 * Processor backed by a rendering engine
 */
public interface RenderingEngineProcessor {
    /**
     * Implementations read the engine, for example its id, when processing, so this must be called
     * first.
     */
    void setRenderingEngine(RenderingEngine renderingEngineThere);
    
    RenderingEngine getRenderingEngine();
}
