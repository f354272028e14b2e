/*
 * Static helpers for a Tapestry web layer: marking responses uncacheable, ending a request with a
 * redirect that carries those headers, and building direct-service links.
 */
package com.brarorex.server.tapestry;

import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapestryWebUtils {
	private static final Logger logger = LoggerFactory.getLogger(TapestryWebUtils.class);

	/**
	 * Cache-Control is set, then a second value is added, giving no-cache and no-store; Expires 0
	 * is the epoch, already past. Any failure is logged, not rethrown.
	 */
	public static void setNoCacheHeaders(HttpServletResponse response) {
		try {
			response.setHeader("Cache-Control", "no-cache");
			response.addHeader("Cache-Control", "no-store");

			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
		} catch (Exception e) {
			logger.error("Failed to set no-cache headers: " + e.getMessage(), e);
		}
	}

	public static void redirectToURL(IRequestCycle cycle, String url) {
		if (logger.isDebugEnabled()) {
			logger.debug("Redirecting to " + url + ". Login info: " + cycle.getEngine().getVisit());
		}
		setNoCacheHeaders(cycle.getRequestContext().getResponse());
		// The redirect works by throwing, so this method never returns normally.
		throw new RedirectException(url);
	}

	/**
	 * Example: page "Home", component "link", param 42 gives
	 * "/app?service=direct/1/Home/link&sp=l42".
	 */
	public static String getDirectLinkFor(String page, String componentId, long param) {
		// the "l" prefix marks the service parameter as a long
		return new StringBuilder().append("/app?service=direct/1/").append(page).append("/").append(componentId)
				.append("&sp=l").append(param).toString();
	}
}
