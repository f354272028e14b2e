/*
 * Serves per-request page resources for the Sharp OSA N2, Sharp OSA LE and Toshiba e-Connect N2
 * device web paths. The device id is parsed from the request URI after its path prefix, and the
 * same prefix test also picks the device's base URI. Polyfills, script variables and the leading
 * scripts depend on whether ControllerUtil treats the request as OSA LE. The rest of the script
 * list depends on the device session that the manager holds for the request.
 */
package com.brarorex.device.web.sharposa.resource;

import com.google.common.collect.ImmutableList;
import com.brarorex.device.web.Module;
import com.brarorex.device.web.resource.DefaultDeviceResources;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.SharpOsaServerConstants;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposa.util.ControllerUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Common base class for device to share common resources between SHARP OSA and
 * TOSHIBA E-CONNECT.
 */
public class SharpOsaBaseDeviceResources extends DefaultDeviceResources {
	private final SharpOsaManager sharpOsaManager;
	private final MessageSource messageSource;

	public SharpOsaBaseDeviceResources(final Module module, final SharpOsaManager sharpOsaManager,
			final MessageSource messageSource) {
		super(module);
		this.sharpOsaManager = sharpOsaManager;
		this.messageSource = messageSource;
	}

	/**
	 * Strips whichever of the three prefixes leads the URI, then everything from the next slash,
	 * and parses what is left, so "/device-web/sharp-osa-le/42/login" gives 42. Any non-numeric
	 * remainder, such as from a URI under none of the prefixes, returns -1.
	 */
	public long extractDeviceId(final HttpServletRequest req) {
		try {
			String uri = req.getRequestURI();
			String deviceIdAsString =
					uri.replaceFirst("^\\" + fullUriSharpPrefix(), "").replaceFirst("^\\" + fullUriToshibaPrefix(), "")
							.replaceFirst("^\\" + fullUriLePrefix(), "").replaceFirst("\\/.*", "");
			return Long.parseLong(deviceIdAsString);
		} catch (NumberFormatException ex) {
			return -1L;
		}
	}

	/**
	 * Joins the matching prefix with the parsed id, so an unparseable URI yields the prefix
	 * followed by -1.
	 */
	public String uriOfDevice(final HttpServletRequest request) {
		return currentUriPrefix(request) + extractDeviceId(request);
	}

	/**
	 * A null URI, or one under neither the LE nor the Toshiba prefix, falls back to the Sharp N2
	 * prefix.
	 */
	private String currentUriPrefix(final HttpServletRequest request) {
		String uri = request.getRequestURI();
		if (uri != null) {
			if (uri.startsWith(fullUriLePrefix())) {
				return fullUriLePrefix();
			} else if (uri.startsWith(fullUriToshibaPrefix())) {
				return fullUriToshibaPrefix();
			}
		}
		return fullUriSharpPrefix();
	}

	@Override
	public List<String> getJavaScriptPolyfills(HttpServletRequest request) {
		if (ControllerUtil.isOsaLeRequest(request)) {
			return ImmutableList.of(SharpOsaServerConstants.POLYFILL_LE);
		}
		return super.getJavaScriptPolyfills(request);
	}

	@Override
	public List<String> getJavaScriptSources(final HttpServletRequest request) {
		boolean isOsaLe = ControllerUtil.isOsaLeRequest(request);
		String keyboardHelper = isOsaLe ? SharpOsaServerConstants.KEYBOARD_HELPER_SCRIPT_LE
				: SharpOsaServerConstants.KEYBOARD_HELPER_SCRIPT;
		// The inherited sources are used only when a session exists and has native card reader
		// authentication enabled. With no session, or with the feature off, the list is just the
		// keyboard helper for the variant.
		List<String> conditionalScripts =
				DeviceSessionUtil.getSession(sharpOsaManager, request)
						.filter(DeviceSession::isNativeCardReaderAuthenticationEnabled)
						.map(session -> super.getJavaScriptSources(request)).orElse(ImmutableList.of(keyboardHelper));
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		// OSA LE requests get the common and pagination scripts ahead of the conditional ones.
		if (isOsaLe) {
			builder.add(SharpOsaServerConstants.COMMON_SCRIPT_LE);
			builder.add(SharpOsaServerConstants.PAGINATION_SCRIPT_LE);
		}
		return builder.addAll(conditionalScripts).build();
	}

	public String getExpectedUserAgent() {
		return "NetFront";
	}

	@Override
	public Map<String, Object> getJavaScriptVariables(final HttpServletRequest request) {
		// Only OSA LE requests get checkServerLogsMsg. It is localized for the request locale,
		// with the English default used when the key is missing.
		if (!ControllerUtil.isOsaLeRequest(request)) {
			return super.getJavaScriptVariables(request);
		}
		Locale locale = RequestContextUtils.getLocale(request);
		String localizedMsg = messageSource.getMessage("sharp-osa.generic-error.check-server-logs", null,
				"Please check the server logs for the full stack trace.", locale);
		return Map.of("checkServerLogsMsg", localizedMsg);
	}

	/**
	 * Each prefix ends in a slash, so the id segment follows it directly.
	 */
	private String fullUriSharpPrefix() {
		return "/device-web/sharp-osa-n2/";
	}

	private String fullUriToshibaPrefix() {
		return "/device-web/toshiba-econnect-n2/";
	}

	private String fullUriLePrefix() {
		return "/device-web/sharp-osa-le/";
	}
}
