package com.melvaza.livesite.model.page;

import com.melvaza.livesite.model.BaseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Represents a single Page Variant configuration
 * 
 */
public class PageVariant extends BaseObject
{
	/**
	 * Representation of the Page_Variants node
	 */
	public static final String ELEMENT_PAGE_VARIANTS = "Page_Variants";

	/**
	 * Single Variant node
	 */
	public static final String ELEMENT_VARIANT = "Variant";

	/**
	 * Id attribute on the Variant node
	 */
	public static final String ATTR_ID = "ID";

	/**
	 * Name element of the Variant node
	 */
	public static final String ELEMENT_NAME = "name";


	/**
	 * Segment children use "Id" and "Name", while the Variant itself uses "ID" and "name"; parse
	 * and toElement rely on this exact casing.
	 */
	public static final String ELEMENT_SEGMENTS = "Segments";

	public static final String ELEMENT_SEGMENT = "Segment";

	public static final String SEGMENT_ATTR_ID = "Id";

	public static final String ELEMENT_SEGMENT_NAME = "Name";

	private String id;

	private String name;

	private Set<VariantSegment> segments;

	/**
	 * Represents a single Segment associated with a Page Variant; Page Variant may be associated with many Segments
	 */
	static public class VariantSegment implements Serializable
	{
		private static final long serialVersionUID = 3524556696548894409L;

		/**
		 * Segment Id
		 */
		private String id;

		/**
		 * Segment Name
		 */
		private String name;

		/**
		 * Default Constructor
		 */
		public VariantSegment()
		{
		}

		/**
		 * Constructs VariantSegment with parameters
		 * 
		 * @param id
		 *            String Segment Id
		 * @param name
		 *            String Segment name
		 */
		public VariantSegment(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Gets the Segment Id
		 * 
		 * @return the id
		 */
		public String getId()
		{
			return id;
		}

		/**
		 * Sets the Segment Id
		 * 
		 * @param id
		 *            the id to set
		 */
		public void setId(String id)
		{
			this.id = id;
		}

		/**
		 * Gets the Segment Name
		 * 
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Sets the Segment Name
		 * 
		 * @param name
		 *            the name to set
		 */
		public void setName(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
		}

		/**
		 * Determine if two objects are equal.
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object another)
		{
			if (another instanceof VariantSegment)
			{
				// Segments are equal when their IDs match exactly and their names match ignoring
				// case.
				return this.id.equals(((VariantSegment) another).getId())
						&& this.name.equalsIgnoreCase(((VariantSegment) another).getName());

			}

			return false;
		}

		@Override
		public int hashCode()
		{
			// Names compare ignoring case, so only the id contributes to the hash.
			return id == null ? 0 : id.hashCode();
		}
	}

	/**
	 * Gets the Id for this Page Variant
	 * 
	 * @return String id
	 */
	@Override
	public String getId()
	{
		return id;
	}

	/**
	 * Sets the Id for this Page Variant
	 * 
	 * @param id
	 *            String Page Variant Id
	 */
	@Override
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Returns the name of this Page Variant
	 * 
	 * @return String Page Variant name
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the Page Variant name
	 * 
	 * @param name
	 *            String Page Variant name
	 */
	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the Segments associated with this Page Variant
	 * 
	 * @return Set of VariantSegment
	 */
	public Set<VariantSegment> getSegments()
	{
		return segments;
	}

	/**
	 * Sets the associated Segments for this Page Variant
	 * 
	 * @param segments
	 *            Set of VariantSegment
	 */
	public void setSegments(Set<VariantSegment> segments)
	{
		this.segments = segments;
	}

	/**
	 * Parse the Element
	 * 
	 * @param root
	 *            org.dom4j.Element The Element to parse
	 */
	@Override
	public void parse(Element root)
	{
		final String logMsg = "parsing Element ";
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug(logMsg + root);
		}

		// get the Variant Id
		final String variantId = root.attributeValue(ATTR_ID);
		// An empty ID is rejected just like an absent one.
		if (StringUtils.isEmpty(variantId))
		{
			final String message = "Invalid Variant, ID attribute is required";
			mLogger.error(message);
			throw new RuntimeException(message);
		}
		setId(variantId);

		// get the Variant name
		final Element variantName = root.element(ELEMENT_NAME);
		if (variantName == null)
		{
			final String message = "Invalid Variant, name element is required";
			mLogger.error(message);
			throw new RuntimeException(message);
		}
		setName(variantName.getText());

		// get the Id and Name for all the associated Segments
		final Element segmentsElement = root.element(ELEMENT_SEGMENTS);
		final List<Element> segmentElements = segmentsElement == null ? new ArrayList<Element>()
				: segmentsElement.elements(ELEMENT_SEGMENT);

		// Replaces any previously held segments rather than merging with them.
		final Set<VariantSegment> linkedSegments = new HashSet<VariantSegment>();
		for (Element aSegment : segmentElements)
		{
			final String segmentId = aSegment.attributeValue(SEGMENT_ATTR_ID);
			final String segmentName = aSegment.element(ELEMENT_SEGMENT_NAME).getText();
			// Each segment is expected to have a Name child.
			linkedSegments.add(new VariantSegment(segmentId, segmentName));
		}
		setSegments(linkedSegments);
	}

	/**
	 * Render Variant to Element
	 * 
	 * @return Element
	 */
	@Override
	public Element toElement()
	{
		return toElement(PageVariant.ELEMENT_VARIANT);
	}

	/**
	 * Render Variant to Element
	 * 
	 * @param elementName
	 *            String
	 * @return Element
	 */
	@Override
	public Element toElement(String elementName)
	{
		// Writes the same element and attribute names that parse reads, so the output can be
		// parsed back. Segments must be set, by parse or setSegments, before this is called.
		final Element variant = DocumentHelper.createElement(elementName);
		variant.addAttribute(ATTR_ID, getId());

		final Element variantName = variant.addElement(ELEMENT_NAME);
		variantName.setText(getName());

		final Element variantSegments = variant.addElement(ELEMENT_SEGMENTS);
		for (VariantSegment aSegment : getSegments())
		{
			final Element segment = variantSegments.addElement(ELEMENT_SEGMENT);
			segment.addAttribute(SEGMENT_ATTR_ID, aSegment.getId());

			final Element segmentName = segment.addElement(ELEMENT_SEGMENT_NAME);
			segmentName.setText(aSegment.getName());
		}
		return variant;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
