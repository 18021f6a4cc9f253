package com.melvaza.livesite.model;

/**
 * Contract for objects that produce an Option, which toOptionArray requires of its inputs.
 */
public interface Optionable
{
	public Option asOption();
}
