/*
 * Supplies page styling for these devices. It copies header colours, welcome and login texts and
 * button labels from custom device configuration, and picks the logo, small logo and stylesheet by
 * device type. The bean is session scoped behind a class proxy, so each HTTP session gets its own
 * instance. A logo comes from a custom file in the web directory when one exists for the device
 * type, otherwise from the inherited style. Each stylesheet list is the inherited one with a
 * single variant-specific sheet appended.
 */
package com.brarorex.device.web.sharposa.resource;

import com.brarorex.device.web.resource.DefaultDeviceStyle;
import com.brarorex.device.web.resource.DeviceStyleBundle;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.SharpOsaConfigOption;
import com.brarorex.device.web.sharposa.util.ConfigUtil;
import com.brarorex.device.web.sharposa.util.ControllerUtil;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * DeviceStyle implementation for SHARP OSA. This implementation allows the main
 * logo to be customized via the image device/sharp-osa-n2/logo.png in the web directory.
 */
@SharpOsa
@Component
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SharpOsaDeviceStyle extends DefaultDeviceStyle {
	/**
	 * Paths relative to the web directory; each is checked with fileExistsInWebDir before its web
	 * path is returned.
	 */
	static final String CUSTOM_LOGO = "device/sharp-osa-n2/logo.png";
	static final String CUSTOM_SMALL_LOGO = "device/sharp-osa-n2/small-logo.png";
	static final String CUSTOM_LOGO_TOSHIBA = "device/toshiba-econnect-n2/logo.png";
	static final String CUSTOM_SMALL_LOGO_TOSHIBA = "device/toshiba-econnect-n2/small-logo.png";
	static final String CUSTOM_LOGO_LE = "device/sharp-osa-le/logo.png";
	static final String CUSTOM_SMALL_LOGO_LE = "device/sharp-osa-le/small-logo.png";

	private final ExtDeviceAPI extDeviceAPI;
	private final WebContentUtil webContentUtil;

	@Autowired
	public SharpOsaDeviceStyle(ExtDeviceAPI extDeviceAPI, TransactionHelper transactionHelper,
			MessageSource messageSource, WebContentUtil webContentUtil) {
		super(extDeviceAPI, transactionHelper, messageSource);
		this.extDeviceAPI = extDeviceAPI;
		this.webContentUtil = webContentUtil;
	}

	/**
	 * Only config values that are present reach the builder, so absent options keep the builder's
	 * defaults. Colours and texts are copied even when empty, but the two button labels are
	 * skipped when blank.
	 */
	protected void populateDeviceStyleBundle(long deviceId, DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
		ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaConfigOption.HEADER_COLOR, extDeviceAPI)
				.ifPresent(builder::setHeaderBackgroundColor);
		ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaConfigOption.HEADER_TEXTCOLOR, extDeviceAPI)
				.ifPresent(builder::setHeaderTextColor);
		ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaConfigOption.WELCOME_TEXT, extDeviceAPI)
				.ifPresent(builder::setWelcomeMessagePattern);
		ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaConfigOption.LOGIN_INSTRUCTION, extDeviceAPI)
				.ifPresent(builder::setLoginInstructions);
		ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaConfigOption.ACCESS_DEVICE_BUTTON_LABEL, extDeviceAPI)
				.filter(StringUtils::isNotBlank).ifPresent(builder::setAccessDeviceButtonLabel);
		ConfigUtil.getDeviceConfigCustomString(deviceId, SharpOsaConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
				extDeviceAPI).filter(StringUtils::isNotBlank).ifPresent(builder::setIntegratedScanningButtonLabel);
	}


	@Override
	@Nonnull
	public String getLogoSource(long deviceId) {
		String logoSource;
		// Device types other than the Toshiba and LE names, including unknown ones, use the Sharp
		// N2 logo path.
		switch (ConfigUtil.getDeviceTypeName(extDeviceAPI, deviceId)) {
			case "EXT_TOSHIBA_ECONN_N2":
				logoSource = CUSTOM_LOGO_TOSHIBA;
				break;
			case "EXT_SHARP_OSA_LE":
				logoSource = CUSTOM_LOGO_LE;
				break;
			default:
				logoSource = CUSTOM_LOGO;
				break;
		}
		// The custom file wins only if it exists, so an LE device without
		// device/sharp-osa-le/logo.png gets the inherited logo.
		return webContentUtil.fileExistsInWebDir(logoSource) ? webContentUtil.getRelativeWebPath(logoSource)
				: super.getLogoSource(deviceId);
	}

	@Override
	@Nonnull
	public String getSmallLogoSource(long deviceId) {
		// The device type is looked up only for a valid id; any other id goes straight to the
		// inherited small logo.
		if (Device.isValidDeviceId(deviceId)) {
			String logoSource;
			switch (ConfigUtil.getDeviceTypeName(extDeviceAPI, deviceId)) {
				case "EXT_TOSHIBA_ECONN_N2":
					logoSource = CUSTOM_SMALL_LOGO_TOSHIBA;
					break;
				case "EXT_SHARP_OSA_LE":
					logoSource = CUSTOM_SMALL_LOGO_LE;
					break;
				default:
					logoSource = CUSTOM_SMALL_LOGO;
			}
			return webContentUtil.fileExistsInWebDir(logoSource) ? webContentUtil.getRelativeWebPath(logoSource)
					: super.getSmallLogoSource(deviceId);
		}

		return super.getSmallLogoSource(deviceId);
	}


	@Nonnull
	@Override
	public List<String> getStyleSources(long deviceId) {
		// Only EXT_SHARP_OSA_LE gets the LE sheet; Toshiba devices share the Sharp sheet. The
		// chosen sheet is appended after the inherited ones so it comes last.
		String styleSource = "EXT_SHARP_OSA_LE".equals(ConfigUtil.getDeviceTypeName(extDeviceAPI, deviceId))
				? "/device-web/css/sharp-osa-le/style.css"
				: "/device-web/css/sharp/style.css";
		return Stream.concat(super.getStyleSources(deviceId).stream(), Stream.of(styleSource))
				.collect(Collectors.toList());
	}

	@Nonnull
	@Override
	public List<String> getStyleSources() {
		// With no device id, the variant is decided from the servlet request bound to the current
		// thread; the request is null when none is bound.
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		HttpServletRequest request =
				attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest()
						: null;
		String styleSource = ControllerUtil.isOsaLeRequest(request) ? "/device-web/css/sharp-osa-le/style.css"
				: "/device-web/css/sharp/style.css";
		return Stream.concat(super.getStyleSources().stream(), Stream.of(styleSource)).collect(Collectors.toList());
	}

	/**
	 * Returns false for every device id and masking flag, so the login id field is never
	 * autofocused.
	 */
	public boolean isAutoFocusLoginIdField(long deviceId, boolean masked) {
		return false;
	}
}
