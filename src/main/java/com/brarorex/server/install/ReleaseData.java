/*
 * Bundles the application's version number with its release and grace start dates in final fields,
 * built by a static factory that parses fixed date strings through LicenseData.parseDate.
 */
package com.brarorex.server.install;

import java.text.ParseException;
import java.util.Date;

class ReleaseData {
    final int currentVersion;
    final Date releaseDate;
    final Date graceStartDate;

    ReleaseData(int version, Date releaseDate, Date graceStartDate) {
        this.currentVersion = version;
        this.releaseDate = releaseDate;
        this.graceStartDate = graceStartDate;
    }

    /**
     * Builds a new instance on each call; any ParseException from parsing either date string
     * reaches the caller.
     */
    static ReleaseData loadApplicationReleaseData() throws ParseException {
        int CURRENT_VERSION = 23;
        String RELEASE_DATE = "2023-10-31";
        String GRACE_START_DATE = "2023-07-01";
        return new ReleaseData(
                CURRENT_VERSION,
                LicenseData.parseDate(RELEASE_DATE),
                LicenseData.parseDate(GRACE_START_DATE));
    }
}
