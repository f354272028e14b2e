package com.brarorex.device.api.controller.print;

import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.SharedAccountInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placeholder shared account that stands in for "no account" for API clients that require an account on every job.
 */
public class NoAccountWorkaround {
    private final static Logger logger = LoggerFactory.getLogger(NoAccountWorkaround.class);
    /**
     * This value is sent to older clients as "no account" and recognised when they send it back,
     * so both directions depend on it staying the same.
     */
    private final static Integer DUMMY_ACCOUNT_ID = -99;

    static AccountInfo create() {
        return SharedAccountInfo.of(DUMMY_ACCOUNT_ID);
    }

    /**
     * A null id is never treated as the placeholder.
     */
    static boolean isWorkaround(Long accountId) {
        // Long and Integer don't inherit from each other so we must autobox first
        return isWorkaround(accountId != null ? accountId.intValue() : null);
    }

    static boolean isWorkaround(Integer accountId) {
        if (DUMMY_ACCOUNT_ID.equals(accountId)) {
            logger.debug("Account ID specified has activated the no account workaround");
            return true;
        }
        return false;
    }
}
