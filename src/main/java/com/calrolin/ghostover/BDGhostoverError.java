/*
 * Ad error handed to listener callbacks, made of a domain string, a numeric code and named string
 * parameters. getDescription and getDetails read the "description" and "details" keys and return
 * null when a key was never added.
 */
package com.calrolin.ghostover;

import java.util.LinkedHashMap;

public class BDGhostoverError extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;
	/**
	 * Keeps insertion order; adding an existing key replaces its value.
	 */
	private LinkedHashMap<String, String> params;
	private String errorWithDomain;

	BDGhostoverError(String errorWithDomain, int code) {
		this.errorWithDomain = errorWithDomain;
		this.code = code;
		this.params = new LinkedHashMap<String, String>();
	}

	void addParam(String key, String value) {
		params.put(key, value);
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return params.get("description");
	}

	public String getDetails() {
		return params.get("details");
	}

	public String getErrorWithDomain() {
		return errorWithDomain;
	}

	void setCode(int code) {
		this.code = code;
	}

	void setErrorWithDomain(String errorWithDomain) {
		this.errorWithDomain = errorWithDomain;
	}
}
