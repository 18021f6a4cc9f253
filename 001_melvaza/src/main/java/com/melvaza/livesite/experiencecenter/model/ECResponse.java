package com.melvaza.livesite.experiencecenter.model;

/**
 * The outcome of a lookup in an experience-center JSON file: a code (0 found, other values
 * tell what was missing), a message key and, when found, the value.
 *
 * @param <T> the type of the value
 */
public class ECResponse<T> {
    private final int code;
    private final String message;
    private final T response;

    public ECResponse(int code, String message) {
        this(code, message, null);
    }

    public ECResponse(int code, String message, T response) {
        this.code = code;
        this.message = message;
        this.response = response;
    }

    public int getCode() {
        return this.code;
    }

    public T getResponse() {
        return this.response;
    }
}
