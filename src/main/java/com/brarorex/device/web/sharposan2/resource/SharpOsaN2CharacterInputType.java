/*
 * Each constant pairs an input style with a fixed string; a view writes getIStyle into the
 * attribute named by ISTYLE_HTML_ATTRIBUTE.
 */
package com.brarorex.device.web.sharposan2.resource;

/**
 * The type of software keyboard to show. The purpose is to assist the user in
 * choosing the input method (double-byte or numeric/email/fax etc).
 */
public enum SharpOsaN2CharacterInputType {
	/**
	 * Each constant carries the value written into the istyle HTML attribute, returned unchanged
	 * by getIStyle.
	 */
	STANDARD_2_BYTE("1"), STANDARD_1_BYTE("3"), NUMERIC_INPUT_1("4"), NUMERIC_INPUT_2("5"), EMAIL_SOURCE(
			"10"), FAX_SOURCE("11"), WORD_SEARCH("12"), MULTILINE_INPUT("15");

	/**
	 * One attribute name shared by all constants, so NUMERIC_INPUT_1 gives istyle="4" and
	 * MULTILINE_INPUT gives istyle="15".
	 */
	public static final String ISTYLE_HTML_ATTRIBUTE = "istyle";

	private final String iStyleValue;

	SharpOsaN2CharacterInputType(String iStyleValue) {
		this.iStyleValue = iStyleValue;
	}

	public String getIStyle() {
		return iStyleValue;
	}
}
