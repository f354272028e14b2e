/*
 * Stands in for the host application server: the address a request comes from. Behind a proxy
 * the host takes the first X-Forwarded-For address, when the server config
 * "server.trust-forwarded-for" is on.
 */
package biz.papercut.pcng.web.util;

import biz.papercut.pcng.service.ConfigManager;

import jakarta.servlet.http.HttpServletRequest;

public final class WebUtils {

    private WebUtils() {
    }

    public static String getRemoteIP(HttpServletRequest request, ConfigManager configManager) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.isBlank() && configManager.getBoolean("server.trust-forwarded-for", false)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
