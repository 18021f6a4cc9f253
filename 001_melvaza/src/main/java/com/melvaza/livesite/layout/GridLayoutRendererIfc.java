package com.melvaza.livesite.layout;

import com.melvaza.livesite.runtime.model.page.RuntimeContainer;

import java.util.List;

import org.dom4j.Document;

/**
 * Interface for grid layout rendering
 */
public interface GridLayoutRendererIfc extends LayoutIfc {

	/**
	 * Construct the layout including the removal of the componentsNoRender
	 * elements specified. Render the document including relevant css files for
	 * main and framework layouts.
	 * 
	 * @param layout
	 *            - layout HTML input
	 * @param componentsNoRender
	 *            - components that should not be rendered
	 * @param includeUIFramework
	 *            - If set to true the css files and js for the layout and
	 *            framework will be included and returned, otherwise only the
	 *            main layout will specified
	 * @return layout document
	 */
	Document getLayout(String layout, List<RuntimeContainer> componentsNoRender, Boolean includeUIFramework);

	/**
	 * Construct the layout from the input HTML string. The layout css is
	 * included; if includeUIFramework is set to true the css files and js for
	 * the framework will be included as well.
	 * 
	 * @param layout
	 *            - layout HTML input
	 * @param includeUIFramework
	 *            - If set to true the UI framework files will be included with
	 *            the layout
	 * @return Web implementation specific layout representation which can be
	 *         inserted into a target web page context.
	 */
	Document getLayout(String layout, Boolean includeUIFramework);

	/**
	 * Construct the layout with the component content removed, including the
	 * css file of the main layout and, optionally, the framework css and js
	 * files.
	 * 
	 * @param layout
	 *            - layout HTML input
	 * @param includeUIFramework
	 *            - If set to true the css and js for the layout and framework
	 *            will be included and returned, otherwise only the main layout
	 *            will be included and returned
	 * @return layout document
	 */
	Document getLayoutNoContainers(String layout, Boolean includeUIFramework);

}
