/*
 * Answers the device's close-screen request. The reply echoes the request's function version and
 * sets result info to 1, and the screen type is logged at debug level; nothing else in the request
 * is used.
 */
package com.brarorex.device.web.konica.helper;

import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.TypeDevReqExtCloseScreen;
import com.konicaminolta.service.extopenapi.TypeDevResExtCloseScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevReqExtCloseScreenHelper {

    private static final Logger logger = LoggerFactory.getLogger(DevReqExtCloseScreenHelper.class);

    /**
     * Populate TypeDevResExtCloseScreen in response to TypeDevReqExtCloseScreen from MFD
     */
    public TypeDevResExtCloseScreen prepareBody(TypeDevReqExtCloseScreen devReqExtCloseScreen) {

        logger.debug("prepare body to close popup screen on MFD");

        TypeDevResExtCloseScreen devResExtCloseScreen = new TypeDevResExtCloseScreen();

        // Returned as received, so the reply carries the same version the device sent.
        CmTypeFunctionVersion functionVersion = devReqExtCloseScreen.getFunctionVersion();

        devResExtCloseScreen.setFunctionVersion(functionVersion);
        CmTypeResult result = new CmTypeResult();
        result.setResultInfo((short) 1);
        devResExtCloseScreen.setResult(result);

        // The request must carry a screen with a type, or this line throws even though the value
        // is only logged.
        int screenType = devReqExtCloseScreen.getScreen().getType().shortValue();
        // Screen type is only logged for debugging
        logger.debug("screen type: {}", screenType);

        return devResExtCloseScreen;
    }
}
