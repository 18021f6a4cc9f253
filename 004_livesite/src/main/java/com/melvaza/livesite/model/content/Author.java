package com.melvaza.livesite.model.content;

/**
 * A {@link Contact} object that is specifically used for
 * displays where the content is attributed to its author
 * as bibliographic details.
 *
 */
public class Author extends Contact {

	private static final long serialVersionUID = 1L;

}
