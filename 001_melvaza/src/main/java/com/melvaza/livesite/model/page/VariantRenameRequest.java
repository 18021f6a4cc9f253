package com.melvaza.livesite.model.page;

/**
 * The JSON body of a page variant rename: the new name.
 */
public class VariantRenameRequest {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
