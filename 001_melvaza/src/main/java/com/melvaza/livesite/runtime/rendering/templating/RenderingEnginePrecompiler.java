package com.melvaza.livesite.runtime.rendering.templating;

import com.melvaza.livesite.file.FileDal;

import org.dom4j.Document;

/**
 * Produces a precompiled string instead of rendered output. The FileDal loads any other templates
 * the template refers to.
 */
public interface RenderingEnginePrecompiler extends RenderingEngineProcessor {
    /**
     * Names of precompilation result types. The string returned by precompile follows the type
     * configured in PrecompilationConfig.
     */
    public static final String  TYPE_JAVASCRIPT =  "javascript";
    public static final String TYPE_CLASSNAME =  "classname";

    /**
     * Precompiles a template.
     * Type of result is specified by {@link com.melvaza.livesite.model.rendering.PrecompilationConfig#getType()}
     *
     * @param template Template
     * @param dom XML dom used in template
     * @param loader Used for loading alternate templates
     * @return Precompiled template result
     */
    public String precompile(String template, Document dom, FileDal loader);


    /**
     * Precompiles a file referenced from the file.dal.root directory
     * Type of result is specified by {@link com.melvaza.livesite.model.rendering.PrecompilationConfig#getType()}
     *
     * @param templateLocation Template
     * @param dom XML dom used in template
     * @param loader Used for loading alternate templates
     * @return Precompiled template result
     */
    public String precompileFile(String templateLocation, Document dom, FileDal loader);
}
