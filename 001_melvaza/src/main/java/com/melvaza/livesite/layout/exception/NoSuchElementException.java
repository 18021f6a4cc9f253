package com.melvaza.livesite.layout.exception;

/**
 * Thrown when an element of a grid layout that an operation names is not in the layout.
 * Unchecked, like {@link NotAllowedException}.
 */
public class NoSuchElementException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoSuchElementException(final String elementId, final String msg) {
		super(msg + ": " + elementId);
	}

}
