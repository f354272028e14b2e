package com.brarorex.device.api;

import com.github.zafarkhaja.semver.Version;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a string to a semantic versioning version.
 */
public class StringToVersionConverter implements Converter<String, Version> {

    @Override
    public Version convert(String source) {
        // Input that isn't a valid semantic version string, such as "2.1", makes this throw.
        return Version.valueOf(source);
    }
}
