/*
 * Spring MVC request condition that matches a request only when its vendor media type names the
 * configured subtype and suffix and a semantic version inside the configured range. It wraps one
 * MediaTypeVersionResource, built from a MediaTypeVersion annotation or directly. Type-level and
 * method-level conditions are merged through combine, then getMatchingCondition checks each
 * request, reading the media type from Content-Type or, when that header is absent, from Accept. A
 * non-matching request raises UnsupportedMediaTypeException instead of yielding no match, and
 * compareTo ranks every condition equally.
 */
package com.brarorex.device.api.version;

import com.github.zafarkhaja.semver.Version;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.condition.AbstractRequestCondition;

public class MediaTypeVersionRequestCondition extends AbstractRequestCondition<MediaTypeVersionRequestCondition> {

    private final Logger logger = LoggerFactory.getLogger(MediaTypeVersionRequestCondition.class);
    /**
     * Groups capture subtype, version and suffix; for application/vnd.demo.app-2.0.1+json they are
     * demo.app, 2.0.1 and json, and because the first group is greedy a hyphenated version such as
     * 2.0.0-rc.1 splits at its last hyphen.
     */
    private static final Pattern MEDIA_TYPE_VERSION_PATTERN = Pattern.compile("application/vnd\\.(.*)-(.*)\\+(.*)");
    private final MediaTypeVersionResource mediaTypeVersionResource;

    public MediaTypeVersionRequestCondition(MediaTypeVersionResource mediaTypeVersionResource) {
        this.mediaTypeVersionResource = mediaTypeVersionResource;
    }

    public MediaTypeVersionRequestCondition(MediaTypeVersion versionMapping) {
        this.mediaTypeVersionResource = new MediaTypeVersionResource(versionMapping);
    }



    @Override
    protected Collection<MediaTypeVersionResource> getContent() {
        return Collections.singleton(mediaTypeVersionResource);
    }

    @Override
    protected String getToStringInfix() {
        return " && ";
    }



    /**
     * Each field is taken from other unless it is blank or null there, in which case this
     * condition's value is kept.
     */
    @Override
    public MediaTypeVersionRequestCondition combine(MediaTypeVersionRequestCondition other) {

        String subType = !StringUtils.isBlank(other.mediaTypeVersionResource.getSubtype())
                ? other.mediaTypeVersionResource.getSubtype()
                : mediaTypeVersionResource.getSubtype();

        Version from = other.mediaTypeVersionResource.getFrom() != null
                ? other.mediaTypeVersionResource.getFrom()
                : mediaTypeVersionResource.getFrom();

        Version to = other.mediaTypeVersionResource.getTo() != null
                ? other.mediaTypeVersionResource.getTo()
                : mediaTypeVersionResource.getTo();

        String suffix = !StringUtils.isBlank(other.mediaTypeVersionResource.getSuffix())
                ? other.mediaTypeVersionResource.getSuffix()
                : mediaTypeVersionResource.getSuffix();

        return new MediaTypeVersionRequestCondition(new MediaTypeVersionResource(subType, from, to, suffix));
    }


    /**
     * Returns this on a match and throws otherwise, so it never returns null to signal a mismatch.
     */
    @Override
    public MediaTypeVersionRequestCondition getMatchingCondition(HttpServletRequest request) {

        // The version is read from the request's Content-Type header. A request without a body,
        // such as a GET, has none and names the versioned type among the types it accepts.
        String accept = StringUtils.trim(StringUtils.substringBefore(request.getContentType(), ";"));
        if (accept == null) {
            // Parameters such as q are dropped, and an absent Accept header parses to an empty
            // list, leaving an empty string that cannot match.
            accept = MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT)).stream()
                    .map(type -> type.getType() + "/" + type.getSubtype())
                    .filter(type -> MEDIA_TYPE_VERSION_PATTERN.matcher(type).matches())
                    .findFirst().orElse("");
        }

        Matcher matcher = MEDIA_TYPE_VERSION_PATTERN.matcher(accept);

        if (matcher.matches()) {

            String actualSubType = matcher.group(1);
            String actualSuffix = matcher.group(3);

            Version actualVersion;
            try {
                // A version that is not valid semver throws here and is rethrown with the parse
                // failure as cause.
                actualVersion = Version.valueOf(matcher.group(2));
            } catch (Exception e) {
                logger.debug("Media Type version pattern didn't match, Content-Type: {}", accept);
                throw new UnsupportedMediaTypeException("Unsupported Media Type", e);
            }

            // Subtype and suffix must match exactly, case included, before the version range is
            // checked.
            if (actualSubType.equals(mediaTypeVersionResource.getSubtype())
                    && actualSuffix.equals(mediaTypeVersionResource.getSuffix())
                    && mediaTypeVersionResource.isSupported(actualVersion)) {
                return this;
            }
        }

        logger.debug("Media Type version pattern didn't match, Content-Type: {}", accept);
        throw new UnsupportedMediaTypeException("Unsupported Media Type");
    }


    /**
     * Returning zero gives no preference between several matching conditions.
     */
    @Override
    public int compareTo(MediaTypeVersionRequestCondition other, HttpServletRequest request) {
        return 0;
    }

    @Override
    public String toString() {
        return "MediaTypeVersionRequestCondition{" +
                "mediaTypeVersionResource=" + mediaTypeVersionResource +
                '}';
    }

    public MediaTypeVersionResource getMediaTypeVersionResource() {
        return mediaTypeVersionResource;
    }
}
