package com.melvaza.livesite.runtime.experiencecenter.utils;

/**
 * Provides ECEventType EnGen and their unique eCode.
 *
 */
public enum ECEventType {
	/** The unique click enGen. */
	CLICK("click", 0x2),

	/** The unique submit enGen. */
	SUBMIT("submit", 0x4), 

	/** The unique view enGen. */
	VIEW("view", 8);

	private final String eName;
	private final int eCode;

	/**
	 * The codes are distinct single bits (2, 4, 8), so their sum 14 equals their OR and masking by
	 * one code leaves only that code.
	 */
	ECEventType(String ename, int ecode) {
		this.eName = ename;
		this.eCode = ecode;
	}

	public String getName() {
		return eName;
	}

	public int getCode() {
		return eCode;
	}
}
