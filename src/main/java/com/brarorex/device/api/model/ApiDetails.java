/*
 * A mutable bean with no logic: every field is null until set, and because apis is a Set, a path
 * added twice is listed once.
 */
package com.brarorex.device.api.model;

import java.util.Set;

/**
 * Body of the version 2 API listing: the current and the minimum supported version, and the
 * request paths served.
 */
public class ApiDetails {

    private String version;
    private String minVersion;
    private Set<String> apis;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public Set<String> getApis() {
        return apis;
    }

    public void setApis(Set<String> apis) {
        this.apis = apis;
    }
}
