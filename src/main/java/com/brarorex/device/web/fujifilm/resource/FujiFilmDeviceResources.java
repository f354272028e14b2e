/*
 * Supplies FujiFilm-specific web resources on top of DefaultDeviceResources. Script URLs are built
 * from the injected module's URI prefix. The error-redirect URI carries the path of the failing
 * request. XML attachment responses stream files read from the classpath.
 */
package com.brarorex.device.web.fujifilm.resource;

import com.google.common.collect.ImmutableList;
import com.brarorex.device.web.Module;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.resource.DefaultDeviceResources;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@FujiFilm
@Component
public class FujiFilmDeviceResources extends DefaultDeviceResources {
    /**
     * Query parameter name under which uriOfRedirectOnError appends the URL-encoded URI of the
     * failing request.
     */
    public static final String ORIGINAL_REQUEST_URI_PARAMETER = "originalRequestUri";

    /**
     * Starts with a slash, so getResourceAsStream resolves files from the classpath root rather
     * than from this class's package.
     */
    private static final String CUSTOM_SERVICE_RESOURCE_PREFIX = "/fb-cs";
    /**
     * Filled with context root, module prefix and script name; for example, a prefix of fb and
     * common.js give /device-web/js/fb/common.js.
     */
    private static final String SCRIPT_PATH_FORMAT = "%s/js/%s/%s";
    private static final List<String> SCRIPT_SOURCES = ImmutableList.of("DependLib/BrowserExt.js", "common.js");

    @Autowired
    public FujiFilmDeviceResources(@FujiFilm final Module module) {
        super(module);
    }

    /**
     * Maps each entry of SCRIPT_SOURCES through getScriptSourcePath, keeping the list order, so
     * BrowserExt.js comes before common.js.
     */
    public List<String> getJavaScriptSources(final HttpServletRequest request) {
        return SCRIPT_SOURCES.stream().map(this::getScriptSourcePath).collect(Collectors.toList());
    }

    @Override
    public String uriOfRedirectOnError(final HttpServletRequest request) {
        // The request URI is encoded first, and build(true) marks the components as already
        // encoded so they are not encoded twice; /device-web/fb/home is appended as
        // %2Fdevice-web%2Ffb%2Fhome.
        return UriComponentsBuilder.fromUriString(super.uriOfRedirectOnError(request))
                .queryParam(ORIGINAL_REQUEST_URI_PARAMETER,
                        URLEncoder.encode(request.getRequestURI(), StandardCharsets.UTF_8))
                .build(true)
                .toUriString();
    }

    public String getScriptSourcePath(final String script) {
        return String.format(SCRIPT_PATH_FORMAT, "/device-web", module.uriPrefix(), script);
    }

    public ResponseEntity<InputStreamResource> createPropFileResponse(final String fileName) {
        // The file name goes into the Content-Disposition header unquoted and as given.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_XML)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileName)
                .body(readInputStream(fileName));
    }

    private InputStreamResource readInputStream(final String fileName) {
        // When no such file exists, getResourceAsStream yields null, and that null is passed to
        // InputStreamResource.
        return new InputStreamResource(getClass().getResourceAsStream(CUSTOM_SERVICE_RESOURCE_PREFIX + '/' + fileName));
    }
}
