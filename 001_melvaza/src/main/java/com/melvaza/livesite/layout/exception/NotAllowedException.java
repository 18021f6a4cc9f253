/*
 * Unchecked exception that carries only a message, so callers need no throws clause.
 */
package com.melvaza.livesite.layout.exception;

public class NotAllowedException extends RuntimeException {

	private static final long serialVersionUID = -8821839008068695820L;

	public NotAllowedException(String msg) {
		super(msg);
	}

}
