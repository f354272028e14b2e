/*
 * Named page templates whose paths are resolved once through UrlUtil.getResourcePath when the
 * constants are initialized.
 */
package com.brarorex.device.web.sharposa.resource;

import com.brarorex.device.web.sharposa.util.UrlUtil;

public enum SharpOsaTemplate {

	EMPTY("empty"), SCAN_IN_PROGRESS("scan/scan-in-progress");

	private final String path;

	SharpOsaTemplate(String template) {
		this.path = UrlUtil.getResourcePath(template);
	}

	public String getPath() {
		return this.path;
	}
}
