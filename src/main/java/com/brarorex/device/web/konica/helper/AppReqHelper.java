/*
 * Shared builders for the parts that every application request to the device carries: the user,
 * the function version and the session. Subclasses such as the scan job helper call them while
 * assembling a request body.
 */
package com.brarorex.device.web.konica.helper;

import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeSession;
import com.konicaminolta.service.extopenapi.CmTypeUser;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.Application;
import com.brarorex.device.web.konica.OpenAPIConstants;

public abstract class AppReqHelper {

    /**
     * The user's ID field holds the session ID passed in, not a user ID, and the authentication
     * server type is sent as NOT_SET.
     */
    public CmTypeUser createCmTypeUser(final String username, final String userSessionId) {
        CmTypeUser user = new CmTypeUser();
        user.setID(userSessionId);
        user.setName(username);
        user.setAuthenticationServerType((short) OpenAPIConstants.AuthServerType.NOT_SET.getNumericKey());
        return user;
    }

    /**
     * ApiUtils builds the version from the application's type value and its major and minor
     * numbers.
     */
    public CmTypeFunctionVersion createCmTypeFunctionVersion(Application application) {
        return ApiUtils.getFunctionVersion(application.getApplicationType().getValue(), application.getVersionMajor(), application.getVersionMinor());
    }

    public CmTypeSession createCmTypeSession(String sessionID) {
        CmTypeSession session = new CmTypeSession();
        session.setID(sessionID);
        return session;
    }

}
