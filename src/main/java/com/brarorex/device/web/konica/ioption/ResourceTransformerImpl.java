/*
 * Rewrites pages and stylesheets for the device browser so that resources are referenced by bare
 * filename. An HTML response has its known static directories removed and its logo path replaced
 * by the logo's filename, and its versioned stylesheet and script names reduced to fixed names. A
 * file ending in .css has its relative image directory removed. Any other input is returned
 * unchanged.
 */
package com.brarorex.device.web.konica.ioption;

import com.google.common.base.Charsets;
import com.brarorex.device.web.konica.service.KMCommonService;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resource transformations to tune for the KM i-Option.
 */
@Component
public class ResourceTransformerImpl implements ResourceTransformer {
    private static final Logger logger = LoggerFactory.getLogger(ResourceTransformerImpl.class);

    @Autowired
    KMCommonService kmCommonService;

    /**
     * Tune resources for the KM i-Option.
     * <p>
     * HTML pages get their static resource paths flattened and versioned stylesheet and script
     * names normalised; CSS files get their image paths flattened. Anything else is returned as is.
     */
    @Override
    public byte[] apply(String filename, @Nullable final String contentType, final byte[] origBytes,
                        String logoPath, boolean useModernFonts) {

        // startsWith accepts a null content type and returns false, so such input falls through to
        // the filename check.
        if (StringUtils.startsWith(contentType, "text/html")) {
            logger.debug("HTML transformations: file={}, mimeType={}", filename, contentType);
            String html = new String(origBytes, Charsets.UTF_8).trim();
            // The logo path from the service replaces the argument before it is used as a search
            // string below.
            logoPath = kmCommonService.getLogoPath(logoPath, useModernFonts);

            final String[] staticResourcesPath = new String[]{"/device-web/css/konica/",
                    "/device-web/css/", "/device-web/js/konica/",
                    "/device-web/images/konica/modern/",
                    "/device-web/images/konica/", logoPath};

            // Parallel to the array above: each path is replaced by the entry at the same index.
            // Since replaceEach prefers the earlier-listed match at the same position,
            // "/device-web/css/konica/style.css" becomes "style.css" rather than
            // "konica/style.css".
            final String[] staticResourcesReplacementPaths = new String[]{"", "", "", "", "", FilenameUtils.getName(logoPath)};

            html = StringUtils.replaceEach(html, staticResourcesPath, staticResourcesReplacementPaths);
            // Drops version suffixes and query strings, e.g. href="new-style-1.2.css?v=3" becomes
            // href="new-style.css".
            html = html.replaceAll("href=\"new-style[^\"]*.css[^\"]*\"", "href=\"new-style.css\"");
            html = html.replaceAll("href=\"style-modern[^\"]*.css[^\"]*\"", "href=\"style-modern.css\"");
            html = html.replaceAll("href=\"reset[^\"]*.css[^\"]*\"", "href=\"reset.css\"");
            html = html.replaceAll("src=\"boot[^\"]*.js[^\"]*\"", "src=\"boot.js\"");
            return html.getBytes(Charsets.UTF_8);
        } else if (filename.endsWith(".css")) {
            logger.debug("CSS transformations: file={}, mimeType={}", filename, contentType);
            String css = new String(origBytes, Charsets.UTF_8).trim();
            // Turns url(../img/a.png) into url(a.png).
            css = css.replace("../img/", "");
            return css.getBytes(StandardCharsets.UTF_8);
        }
        // Non-HTML, non-CSS input is returned as the same array, not a copy.
        return origBytes;
    }
}
