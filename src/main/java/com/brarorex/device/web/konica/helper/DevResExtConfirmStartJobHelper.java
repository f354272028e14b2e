/*
 * Builds the acknowledgement for the device's confirm-start-job request. The reply echoes the
 * request's function version and carries the ACK result from StartJobResultInfo.
 */
package com.brarorex.device.web.konica.helper;

import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.TypeDevReqExtConfirmStartJob;
import com.konicaminolta.service.extopenapi.TypeDevResExtConfirmStartJob;
import com.brarorex.device.web.konica.OpenApiMessageSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevResExtConfirmStartJobHelper {

    private static final Logger logger = LoggerFactory.getLogger(DevResExtConfirmStartJobHelper.class);

    /**
     * Populate TypeDevResExtConfirmStartJob acknowledging the start job request from the MFD
     */
    public TypeDevResExtConfirmStartJob prepareBody(final TypeDevReqExtConfirmStartJob devReq) {

        logger.debug("prepare body to start scan");

        final TypeDevResExtConfirmStartJob devRes = new TypeDevResExtConfirmStartJob();

        // Copied from the request, so the reply carries the version the device sent.
        final CmTypeFunctionVersion functionVersion = devReq.getFunctionVersion();

        devRes.setFunctionVersion(functionVersion);
        final CmTypeResult result = new CmTypeResult();
        // Uses the ACK constant, whereas the close-screen reply sets a literal result value.
        result.setResultInfo(OpenApiMessageSpec.StartJobResultInfo.ACK.getValue());
        devRes.setResult(result);

        return devRes;
    }
}
