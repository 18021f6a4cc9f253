package com.melvaza.wcm.service.livesite.page;

import com.melvaza.livesite.model.page.PageVariant;

import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A page variant as a client sends it in JSON: its id (ignored when a variant is added), its
 * name and its segments. It is mapped onto {@link PageVariant} by property name.
 */
public class PageVariantRequest {
	private String id;
	private String name;
	private Set<PageVariant.VariantSegment> segments;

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

	public Set<PageVariant.VariantSegment> getSegments() {
		return segments;
	}

	public void setSegments(Set<PageVariant.VariantSegment> segments) {
		this.segments = segments;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
