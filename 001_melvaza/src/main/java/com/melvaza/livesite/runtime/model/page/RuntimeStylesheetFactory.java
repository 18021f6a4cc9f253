package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.concurrent.StringLock;
import com.melvaza.livesite.runtime.RuntimeDataMapping;
import com.melvaza.livesite.runtime.cache.StylesheetKey;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Resolves which skin a component renders with and returns its RuntimeStylesheet. At runtime the
 * stylesheet is cached per StylesheetKey (base component path, version, skin key).
 */
public class RuntimeStylesheetFactory
{
	private Log mLogger = LogFactory.getLog(getClass());
	private static final String SKINPATH_ELEMENT = "SkinPath";

	/**
	 * Returns a compatible stylesheet. This method is thread safe. Several threads executing this call simultaneously
	 * with the same cache key will not return different stylesheet objects.
	 */
	public RuntimeStylesheet getRuntimeStylesheet(BaseRequestContext context, RuntimeComponent component)
	{
		RuntimeStylesheet stylesheet = null;
		// A skin set in page scope under "component_custom_skin" overrides the component's own
		// selected skin.
		String skinToUse = (String) context.getPageScopeData().get("component_custom_skin");
		if (null == skinToUse)
		{
			skinToUse = component.getSelectedSkin();
		}
		Element compDataXML = component.getComponentDataXml();
		String skinToUseKey = skinToUse;
		// When the component data has a Datum with a DCR or Summary child, the cache key uses the
		// SkinPath text of the Stylesheet element whose Name equals skinToUse. Lookup by name below
		// still uses skinToUse.
		if (compDataXML.element("Datum") != null)
		{
			Element datum = compDataXML.element("Datum");
			if (datum.element("DCR") != null ||
					datum.element("Summary") != null)
			{
				Element compStylesheet = getNamedStylesheet(component, skinToUse);
				if (compStylesheet != null)
				{
					skinToUseKey = compStylesheet.element(SKINPATH_ELEMENT) != null ? compStylesheet.element(SKINPATH_ELEMENT).getText() : skinToUse;
				}
			}
		}
		StylesheetKey key = getStylesheetKey(component, skinToUseKey);
		// A PrecompiledSkin is made from this placed component's own data, so its stylesheet is
		// neither read from nor written to the cache shared by the base component's placements.
		boolean cached = context.isRuntime() && !isPrecompiled(component, skinToUse);
		// get the key-specific lock. Only one stylesheet per key should ever be created.
		StringLock lock = StringLock.get(key.toString());
		// Cache lookup, creation and put all happen under the one per-key lock. A second thread
		// with the same key therefore finds the first thread's cached instance instead of building
		// another.
		synchronized (lock)
		{
			// Outside runtime the cache is neither read nor written, so each call builds a new
			// stylesheet.
			if (cached)
			{
				stylesheet = (RuntimeStylesheet) RuntimeDataMapping.getStylesheetCache().get(key);
			}
			// "Dynamic Content Item" components never reuse a cached stylesheet. At runtime the
			// fresh one still overwrites the cache entry.
			if (component.getName().equals("Dynamic Content Item"))
			{
				stylesheet = null;
			}
			if (null == stylesheet)
			{
				stylesheet = createRuntimeStylesheet(context, component, skinToUse);
				// Null means no Stylesheet element has a Name equal to skinToUse.
				if (null == stylesheet)
				{
					throw new RuntimeException("Selected skin does not exist: " + skinToUse + "  Key=" + key + "  context=" + context);
				}
				if (cached)
				{
					RuntimeDataMapping.getStylesheetCache().put(key, stylesheet);
				}
			}
		}
		return stylesheet;
	}

	protected StylesheetKey getStylesheetKey(RuntimeComponent component, String skinToUse)
	{
		StylesheetKey key = new StylesheetKey(component.getBaseComponentPath(), component.getBaseComponentVersion(), skinToUse);
		return key;
	}

	/**
	 * True when the first Stylesheet whose Name equals skinToUse holds a PrecompiledSkin.
	 */
	private boolean isPrecompiled(RuntimeComponent component, String skinToUse)
	{
		Element xmlStylesheet = getNamedStylesheet(component, skinToUse);
		return xmlStylesheet != null && StringUtils.isNotBlank(xmlStylesheet.elementText("PrecompiledSkin"));
	}

	/**
	 * The first Stylesheet whose Name equals skinToUse, or null if none matches.
	 */
	private Element getNamedStylesheet(RuntimeComponent component, String skinToUse)
	{
		for (Element xmlStylesheet : component.getComponentXml().elements("Stylesheet"))
		{
			if (xmlStylesheet.element("Name").getText().equals(skinToUse))
			{
				return xmlStylesheet;
			}
		}
		return null;
	}

	/**
	 * The first Stylesheet whose Name equals skinToUse wins. Returns null if none matches.
	 */
	protected RuntimeStylesheet createRuntimeStylesheet(BaseRequestContext context, RuntimeComponent component, String skinToUse)
	{
		RuntimeStylesheet stylesheet = null;
		for (Element xmlStylesheet : component.getComponentXml().elements("Stylesheet"))
		{
			String name = xmlStylesheet.element("Name").getText();
			if (!name.equals(skinToUse))
			{
				continue;
			}
			String stylesheetToUse = null;
			String ss = xmlStylesheet.element("XSL").getText();
			String precompiledSkin = xmlStylesheet.elementText("PrecompiledSkin");
			Element skinPathEl = xmlStylesheet.element(SKINPATH_ELEMENT);
			String skinFilePath = null;
			if (null != skinPathEl)
			{
				skinFilePath = skinPathEl.getText();
			}
			// Source precedence is PrecompiledSkin, then the SkinPath file, then inline XSL. If
			// all three are blank, the stylesheet is built with null text.
			if (StringUtils.isNotBlank(precompiledSkin))
			{
				stylesheetToUse = precompiledSkin;
			}
			else if (StringUtils.isNotBlank(skinFilePath))
			{
				try
				{
					// The root and skin path are joined with exactly one slash, e.g. root "/data"
					// and "/skins/a.xsl" give "/data/skins/a.xsl".
					StringBuilder pathBuilder = new StringBuilder(context.getFileDal().getRoot());
					if (context.getFileDal().getRoot() != null && !context.getFileDal().getRoot().endsWith("/"))
					{
						pathBuilder.append("/");
					}
					if (skinFilePath.startsWith("/"))
					{
						pathBuilder.append(skinFilePath.substring(1));
					}
					else
					{
						pathBuilder.append(skinFilePath);
					}
					try (InputStream skinStream = context.getFileDal().getStream(pathBuilder.toString()))
					{
						stylesheetToUse = IOUtils.toString(skinStream);
					}
				}
				catch (IOException e)
				{
					mLogger.error("Could not load the skin file: " + skinFilePath, e);
					throw new RuntimeException("Selected skin file could not be loaded", e);
				}
			}
			else if (StringUtils.isNotBlank(ss))
			{
				stylesheetToUse = ss;
			}
			// RenderingEngine defaults to "xsl" when the attribute is absent.
			String renderingEngine = xmlStylesheet.attributeValue("RenderingEngine", "xsl");
			stylesheet = new RuntimeStylesheet(context, stylesheetToUse, renderingEngine, name);
			break;
		}
		return stylesheet;
	}
}
