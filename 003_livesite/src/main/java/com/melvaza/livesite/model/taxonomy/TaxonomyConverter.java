package com.melvaza.livesite.model.taxonomy;

import com.melvaza.livesite.common.io.StreamUtil;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.Serializable;

import org.dom4j.Document;

/**
 * <code>TaxonomyConverter</code> handles conversion of a Taxonomy xml source to
 * LiveSite Document Descriptor xml format using a stylesheet, and tags the
 * result with the taxonomy branch it belongs to.
 */
public class TaxonomyConverter implements Serializable {
	
	/**
	 * Default serial version id
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Reference to the default stylesheet for performing the transformation.
	 * Stylesheet is used to convert the source taxonomy xml into DD compatible xml.
	 * <p>
	 * Default Value is <code>com/melvaza/livesite/model/taxonomy/convert-dd.xsl</code>.
	 * </p>
	 */
	public static final String DEFAULT_STYLESHEET = "com/melvaza/livesite/model/taxonomy/convert-dd.xsl";
	
	/**
	 * Root attribute holding the taxonomy branch location
	 */
	public static final String ATTR_BRANCH = "Branch";
	
	/**
	 * The stylesheet used for the conversion
	 */
	protected final StylesheetWrapper mStylesheet;
	
	
	/**
	 * Default constructor
	 */
	public TaxonomyConverter() {
		// Uses the bundled stylesheet, resolved from the classpath.
		this(TaxonomyConverter.DEFAULT_STYLESHEET);
	}
	
	/**
	 * Constructor with the given stylesheet
	 * @param stylesheetLocation Classpath fq location for stylesheet to use for converting document
	 */
	public TaxonomyConverter(String stylesheetLocation) {
		// The location is resolved and wrapped once; the same wrapper serves every convert call on
		// this instance.
		this( new StylesheetWrapper(StreamUtil.classpathResource(stylesheetLocation)) );
	}
	
	/**
	 * Constructor with the given stylesheet wrapper
	 * @param stylesheet Instance of StylesheetWrapper
	 */
	public TaxonomyConverter(StylesheetWrapper stylesheet) {
		// The wrapper is held as given, so converters built from the same wrapper share it.
		this.mStylesheet = stylesheet;
	}
	
	/**
	 * Getter method for StylesheetWrapper
	 */
	public StylesheetWrapper getStylesheet() {
		return this.mStylesheet;
	}
	
	/**
	 * Apply the conversion stylesheet to the given taxonomy document and
	 * return the resulting Document Descriptor xml document, tagged with
	 * the taxonomy branch location.
	 * 
	 * @param taxonomyXml document containing taxonomy xml source
	 * @param taxonomyBranchLocation taxonomy branch vpath
	 * @return the converted document
	 */
	public Document convert(Document taxonomyXml, final String taxonomyBranchLocation) {
		
		// The transform yields text, which is parsed back into a new Document before it is tagged
		// with the branch.
		String result = this.mStylesheet.transformToString(taxonomyXml, null);
		
		Document doc = Dom4jUtils.newDocument(result);
		
		return inject(doc, taxonomyBranchLocation);
	}
	
	/**
	 * Inject the branch location into the root element of the document
	 * @param doc
	 * @param taxonomyBranchLocation
	 * @return the given document
	 */
	public Document inject(final Document doc, final String taxonomyBranchLocation) {
		// Changes and returns the same document. dom4j replaces an existing Branch attribute, and
		// a null location removes it.
		doc.getRootElement().addAttribute(ATTR_BRANCH, taxonomyBranchLocation);
		return doc;
	}

}
