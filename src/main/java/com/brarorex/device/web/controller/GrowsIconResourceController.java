/*
 * Serves the Grows icon for each device as a PNG under the dynamic resources prefix, and builds
 * the URLs that pages use to link to it. The handler reads the device's modern-UI setting and user
 * locale, then looks up the localized icon info for login. A valid icon is returned with caching
 * and Last-Modified headers. Otherwise a fixed placeholder image is decoded and returned, also
 * with status 200 but with no cache headers.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.model.DeviceId;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.grows.GrowsIconInfoResponse;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Grows icon resource controller.
 */
@Controller
public class GrowsIconResourceController extends DynamicResourcesController {

    private static final Logger logger = LoggerFactory.getLogger(GrowsIconResourceController.class);

    /**
     * The {deviceId} placeholder serves both as Spring's path variable and as the text the URL
     * builders replace.
     */
    public static final String GROWS_ICON_IMAGE_URI = DYNAMIC_RESOURCES_PREFIX + "/{deviceId}/images/grows-icon.png";

    // placeholder PNG image returned when no valid icon is available
    private static final String GROWS_ICON_EMPTY_IMAGE_BASE64_DATA =
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAh" +
            "KmMIQAAAABJRU5ErkJggg==";

    protected GrowsIconResourceController(ExtDeviceAPI extDeviceAPI) {
        super(extDeviceAPI);
    }

    @GetMapping(path = GROWS_ICON_IMAGE_URI, produces = MediaType.IMAGE_PNG_VALUE)
    @Transactional
    public @ResponseBody ResponseEntity<byte[]> getGrowsIconImage(
        @PathVariable("deviceId") @DeviceId long deviceId) {

        // The UI mode comes from the device setting, not from the request, which is why the m
        // query parameter is not read here.
        final boolean useModernUi = extDeviceAPI.isUseModernUi(deviceId);

        final GrowsIconInfoResponse growsIconInfo = extDeviceAPI.getLocalizedGrowsIconInfoForLogin(extDeviceAPI.getUserLocale(deviceId));

        // A null lookup result and an invalid icon are treated the same way.
        final boolean growsIconIsValid = growsIconInfo != null && growsIconInfo.isValid();

        if (growsIconIsValid) {
            logger.debug("A valid Grows Icon info found, returning the image data");

            // The response may be cached for 30 minutes. Last-Modified needs epoch milliseconds,
            // so the creation time in seconds is multiplied by 1000: for example, 1,700,000,000 s
            // becomes 1,700,000,000,000 ms.
            return ResponseEntity.ok()
                .cacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES))
                .lastModified(growsIconInfo.getCreatedAt().toEpochSecond() * 1000)
                .body(growsIconInfo.getImageData(useModernUi));
        }

        logger.error("There is no valid Grows Icon info, returning empty image data");

        // Decoded on each call rather than kept as a constant byte array.
        byte[] emptyImageData = Base64.getDecoder().decode(GROWS_ICON_EMPTY_IMAGE_BASE64_DATA);
        return ResponseEntity.ok().body(emptyImageData);
    }

    public static String getGrowsIconImageSrcUrl(Long deviceId, boolean useModernUi) {
        // Example: deviceId 42 with useModernUi true gives
        // "/device-web/dynamic-resources/42/images/grows-icon.png?m=true". A null deviceId throws
        // when toString is called.
        return "/device-web" + GROWS_ICON_IMAGE_URI.replace("{deviceId}", deviceId.toString()) + "?m=" + useModernUi;
    }

    /**
     * The login page's form: the URL without the UI mode parameter. The image handler picks the
     * variant from the device's own setting.
     */
    public static String getGrowsIconImageSrcUrl(long deviceId) {
        // Example: deviceId 42 gives "/device-web/dynamic-resources/42/images/grows-icon.png".
        return "/device-web" + GROWS_ICON_IMAGE_URI.replace("{deviceId}", Long.toString(deviceId));
    }

}
