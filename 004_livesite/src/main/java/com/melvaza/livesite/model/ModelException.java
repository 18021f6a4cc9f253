/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException,
 * so throwing methods need no throws clause.
 */
package com.melvaza.livesite.model;

public class ModelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelException() {
		super();
	}

	public ModelException(String pMessage) {
		super(pMessage);
	}

	public ModelException(Throwable pThrowable) {
		super(pThrowable);
	}

	public ModelException(String pMessage, Throwable pThrowable) {
		super(pMessage, pThrowable);
	}

}
