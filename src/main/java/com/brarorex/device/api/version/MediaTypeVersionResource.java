/*
 * Immutable value holding the subtype, inclusive version range and suffix a handler accepts. It is
 * built from a MediaTypeVersion annotation or from values merged by the request condition,
 * compares by all four fields, and answers whether a parsed version lies in the range.
 */
package com.brarorex.device.api.version;

import com.github.zafarkhaja.semver.Version;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class MediaTypeVersionResource {

    private final String subtype;
    private final Version from;
    private final Version to;
    private final String suffix;

    /**
     * Takes already merged values; from or to may be null here.
     */
    MediaTypeVersionResource(String subtype, Version from, Version to, String suffix) {
        this.subtype = subtype;
        this.from = from;
        this.to = to;
        this.suffix = suffix;
    }

    MediaTypeVersionResource(MediaTypeVersion versionMapping) {
        this.subtype = versionMapping.subtype();
        // Version.valueOf throws when the annotation holds a non-blank string that is not a valid
        // semantic version.
        this.from = StringUtils.isBlank(versionMapping.from()) ? null : Version.valueOf(versionMapping.from());
        this.to = StringUtils.isBlank(versionMapping.to()) ? null : Version.valueOf(versionMapping.to());
        this.suffix = versionMapping.suffix();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaTypeVersionResource that = (MediaTypeVersionResource) o;
        return Objects.equals(subtype, that.subtype) && Objects.equals(from, that.from) && Objects.equals(to, that.to) && Objects.equals(suffix, that.suffix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subtype, from, to, suffix);
    }

    String getSubtype() {
        return subtype;
    }

    public Version getFrom() {
        return from;
    }

    public Version getTo() {
        return to;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Both ends are inclusive: with 2.0.0 to 2.1.0, versions 2.0.5 and 2.1.0 pass, 2.1.1 fails,
     * and pre-release 2.0.0-rc.1 fails because it ranks below 2.0.0.
     */
    boolean isSupported(Version version) {
        return from.lessThanOrEqualTo(version) && to.greaterThanOrEqualTo(version);
    }

}
