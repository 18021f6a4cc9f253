/*
 * Mutable holder for a page variant's id, name, invalid-segment flag and set of segment entries,
 * each entry adding validity and cloud-type flags to PageVariant.VariantSegment. Setters fill it
 * and toString prints every field by reflection.
 */
package com.melvaza.wcm.service.livesite.page;

import com.melvaza.livesite.model.page.PageVariant;

import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Data structure containing essential information about the page variant.
 *
 */
public class PageVariantData {
	private String id;
	private String name;
    /**
     * Starts false, so a variant reads as valid until a caller sets it; nothing here derives it
     * from the segments.
     */
    private boolean hasInvalidSegment = false;
	/**
	 * Null until setSegments is called; the getter hands back this same set, so changes made
	 * through it alter this object.
	 */
	private Set<VariantSegmentData> segments;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<VariantSegmentData> getSegments() {
		return segments;
	}

	public void setSegments(Set<VariantSegmentData> segments) {
		this.segments = segments;
	}

	public boolean isHasInvalidSegment() {
		return hasInvalidSegment;
	}

	public void setHasInvalidSegment(boolean hasInvalidSegment) {
		this.hasInvalidSegment = hasInvalidSegment;
	}

	@Override
	public String toString() {
		// Reflection lists every field, one per line, so new fields appear without editing this
		// method.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * Data structure containing essential information about the segment assigned to the page variant.
	 *
	 */
	public static final class VariantSegmentData extends PageVariant.VariantSegment {

		/**
		 * Entries start valid and non-cloud until a caller flags them.
		 */
		private boolean segmentValid = true;
		/**
		 * <code>true</code> if this is a LiveSite Cloud segment.
		 */
		private boolean cloudType = false;

		public VariantSegmentData() {
			super();
		}

		public VariantSegmentData(String id, String name) {
			super(id, name);
		}

		public boolean isSegmentValid() {
			return segmentValid;
		}

		public void setSegmentValid(boolean segmentValid) {
			this.segmentValid = segmentValid;
		}

		public boolean isCloudType() {
			return cloudType;
		}

		public void setCloudType(boolean cloudType) {
			this.cloudType = cloudType;
		}
	}
}
