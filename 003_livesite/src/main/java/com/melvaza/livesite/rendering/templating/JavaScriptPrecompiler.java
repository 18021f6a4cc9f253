package com.melvaza.livesite.rendering.templating;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.javascript.JavaScriptEngine;
import com.melvaza.livesite.javascript.ScriptEngineFactory;
import com.melvaza.livesite.model.rendering.RenderingEngine;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;

public class JavaScriptPrecompiler extends BasePrecompiler {
	
	private String script;

	protected JavaScriptPrecompiler(String code) {
		this.script = code;
	}

	@Override
	public String precompile(String template, Document dom, FileDal fileDal) {

		// HTML entities are decoded, then the text is escaped as an ECMAScript string literal
		// bound to $template ahead of the script. Example: "&lt;p&gt;" becomes "<p>" inside the
		// literal. The script's result is HTML-escaped again.
		String unescapedTemplate = StringEscapeUtils.unescapeHtml4(template);
		String code = "var " + "$template"
				+ " = \""
				+ StringEscapeUtils.escapeEcmaScript(unescapedTemplate) + "\";"
				+ this.script;

		JavaScriptEngine engine = (JavaScriptEngine) ScriptEngineFactory
				.getInstance().getScriptEngine(
						ScriptEngineFactory.SupportedScriptEngine.javascript);

		// Library paths come from the engine's client config; without one, null is passed.
		RenderingEngine renderingEngine = getRenderingEngine();
		List<String> libPaths = null != renderingEngine.getClientConfig() ? renderingEngine
				.getClientConfig().getLibPaths() : null;
		String output = (String) engine.executeScript(code, libPaths,
				null);
		return StringEscapeUtils.escapeHtml4(output);
	}

}
