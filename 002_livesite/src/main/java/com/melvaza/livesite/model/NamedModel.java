package com.melvaza.livesite.model;

/**
 * Extends Model with a name and declares the constant "Name".
 */
public interface NamedModel extends Model
{
	public static final String ELEMENT_NAME = "Name";

	public String getName();
}
