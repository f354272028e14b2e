/*
 * Holds the user session and optional scan settings; userSession is fixed at construction, while
 * scanSettings stays assignable so the builder can fill it in later.
 */
package com.brarorex.device.web.sharposa.session;

import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;

import javax.annotation.Nullable;

// State shared by the session data and its builder
abstract class HttpSessionDataBase {
    protected final UserSession userSession;
    protected ScanSettings scanSettings;

    protected HttpSessionDataBase(UserSession userSession, @Nullable ScanSettings scanSettings) {
        this.userSession = userSession;
        this.scanSettings = scanSettings;
    }
}
