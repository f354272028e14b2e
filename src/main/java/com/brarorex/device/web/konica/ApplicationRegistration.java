/*
 * Holds one device's application registrations: one for authentication, optional pull-print and
 * scan registrations, and a list of other applications. Fields are set once in the package-private
 * constructor and never change.
 */
package com.brarorex.device.web.konica;

import java.util.List;

import javax.annotation.Nullable;

public class ApplicationRegistration {

    private final Registration authRegistration;

    @Nullable private final Registration pullPrintRegistration;

    @Nullable private final Registration scanRegistration;

    private final List<Registration> otherApps;
    ApplicationRegistration(Registration authRegistration, Registration pullPrintRegistration, Registration scanRegistration, List<Registration> otherApps) {
        this.authRegistration = authRegistration;
        this.pullPrintRegistration = pullPrintRegistration;
        this.scanRegistration = scanRegistration;
        this.otherApps = otherApps;
    }

    public Registration getAuthRegistration() {
        return authRegistration;
    }

    @Nullable
    public Registration getPullPrintRegistration() {
        return pullPrintRegistration;
    }

    @Nullable
    public Registration getScanRegistration() { return scanRegistration; }

    public List<Registration> getOtherApps() {
        return otherApps;
    }

    /**
     * Pull-print and scan each count only when the registration and its application are both
     * present, every otherApps entry counts, and authentication never does; scan plus two others
     * gives 3. otherApps must not be null.
     */
    public int getAppCountUnderAppGroup() {
        int count = 0;
        if (pullPrintRegistration != null && pullPrintRegistration.getApplication() != null) {
            count++;
        }
        if (scanRegistration != null && scanRegistration.getApplication() != null) {
            count++;
        }
        if (!otherApps.isEmpty()) {
            count += otherApps.size();
        }
        return count;
    }
}
