/*
 * Enum of template names, each turned into a resource path by UrlUtil once, when the enum loads.
 */
package com.brarorex.device.web.sharposan2.resource;

import com.brarorex.device.web.sharposan2.util.UrlUtil;

public enum SharpOsaN2Template {

	EMPTY("empty"), SCAN_IN_PROGRESS("scan/scan-in-progress");

	/**
	 * Final and set in the constructor, so an exception from UrlUtil would surface as an error
	 * initialising the enum.
	 */
	private final String path;

	/**
	 * The path is resolved once through UrlUtil when the enum is initialised; getPath returns that
	 * stored result.
	 */
	SharpOsaN2Template(String template) {
		this.path = UrlUtil.getResourcePath(template);
	}

	public String getPath() {
		return this.path;
	}
}
