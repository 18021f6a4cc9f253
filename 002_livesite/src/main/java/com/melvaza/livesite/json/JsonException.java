/*
 * Unchecked exception for JSON conversion failures. It can carry the JsonState, whose property
 * stack shows where in the input the failure happened.
 */
package com.melvaza.livesite.json;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Indicates an error in JSON handling.
 *
 */
public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
	private JsonState mJsonState;

	public JsonException() {
		super();
	}

	public JsonException(JsonState state) {
		super();
		mJsonState = state;
	}

	public JsonException(String message) {
		super(message);
	}

	public JsonException(String message, JsonState state) {
		super(message);
		mJsonState = state;
	}

	public JsonException(Throwable cause) {
		super(cause);
	}

	public JsonException(Throwable cause, JsonState state) {
		super(cause);
		mJsonState = state;
	}

	public JsonException(String message, Throwable cause) {
		super(message, cause);
	}

	public JsonException(String message, Throwable cause, JsonState state) {
		super(message, cause);
		mJsonState = state;
	}

	/**
	 * Constructors without a state leave it null, and the string form appends the state field even
	 * when it is null.
	 */
	public String toString() {
		return new ToStringBuilder(this).append(this.getMessage()).append(
				"json state", mJsonState).toString();
	}

}
