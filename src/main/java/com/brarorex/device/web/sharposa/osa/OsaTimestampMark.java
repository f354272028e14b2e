/*
 * Named timestamp marks for job start and end, matched case-insensitively against incoming mark
 * names, with null never matching.
 */
package com.brarorex.device.web.sharposa.osa;

import org.apache.commons.lang.StringUtils;

public enum OsaTimestampMark {
    JOB_START("JOB_START"),
    JOB_END("JOB_END");

    private final String markName;

    OsaTimestampMark(String markName) {
        this.markName = markName;
    }

    public boolean isMatch(String markName) {
        return StringUtils.equalsIgnoreCase(this.markName, markName);
    }
}
