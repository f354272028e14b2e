/*
 * Imports and removes a certificate on an HP device through an OXPd certificate management proxy,
 * which the constructor builds once from the discovery tree and admin details. Both operations
 * check the byte length first and then call the proxy. Import faults become
 * CertificateImportException, with a separate message when the fault is judged to mean the device
 * store is full.
 */
package com.brarorex.device.web.hp.auth;

import com.hp.www.oxpd.helpers.FaultHelpers;
import com.hp.www.oxpd.helpers.ICertificateManagementProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.server.lang.ext.device.CertificateImportException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpOxpCertificateManagement {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpCertificateManagement.class);
    private final ICertificateManagementProxy certMgtProxy;
    /**
     * Phrase searched for in an invalid-parameter fault reason to recognise an oversized
     * certificate.
     */
    public static final String CERTIFICATE_EXCEEDS_ERROR_MGS = "Certificate exceeds max size limit";
    private final HpDeviceAdminDetails adminDetails;

    public HpOxpCertificateManagement(final HpDeviceAdminDetails adminDetails,
            final OXPdDiscoveryTree discoveryTree, final HpOxpUtils oxpdUtils) {
        this.adminDetails = adminDetails;
        this.certMgtProxy = oxpdUtils.createCertificateManagementProxy(discoveryTree, adminDetails);
    }

    /**
     * Validation runs before any device call, so bad input raises CertificateImportException
     * without contacting the device.
     */
    public void importCertificate(final byte[] certificateInByte) {
        validate(certificateInByte);
        try {
            certMgtProxy.ImportCertificate(certificateInByte);
        } catch (OXPdFaultException ex) {
            if (isCertificateStoreReachedMaxSize(ex)) {
                logger.error("Device's certificate store has reached its maximum size. Delete unused certificates. deviceId: {}",
                        adminDetails.getDeviceId());
                throw new CertificateImportException("Device's certificate store has reached its maximum size. Delete unused certificates.");
            }
            // Any other OXPd fault is logged with its stack trace and replaced by a generic import
            // failure.
            logger.error("Device native error for deviceId: {}", adminDetails.getDeviceId(), ex);
            throw new CertificateImportException(
                    "Could not import certificate into the device certificate store");
        }
    }

    public void removeCertificate(final byte[] certificateInByte) {
        validate(certificateInByte);
        // Removal goes through HpOxpUtils.executeOxpdAction with a failure message naming the
        // device, rather than handling faults here.
        HpOxpUtils.executeOxpdAction(
                "Could not remove certificate from the device certificate store for deviceId: " + adminDetails.getDeviceId(),
                () -> certMgtProxy.RemoveCertificate(certificateInByte));
    }


    private void validate(final byte[] certificateInByte) throws CertificateImportException {
        // Accepts 1 to 10240 bytes (10 * 1024): null or an empty array fails, 10240 bytes passes
        // and 10241 fails.
        if (certificateInByte == null || certificateInByte.length < 1 || certificateInByte.length > 10 * 1024) {
            logger.debug("Certificate size should be between 1 and 10240 for deviceId: {}",
                    adminDetails.getDeviceId());
            throw new CertificateImportException("Certificate size should be between 1 and 10240.");
        }
    }

    boolean isCertificateStoreReachedMaxSize(OXPdFaultException e) {
        logger.debug("isCertificateStoreReachedMaxSize OXPd exception fault reason: {}", FaultHelpers.getFaultReason(e));
        // && binds tighter than ||, so any illegal-operation fault counts as a full store, while
        // an invalid-parameter fault counts only if its reason contains
        // CERTIFICATE_EXCEEDS_ERROR_MGS.
        return FaultHelpers.isIllegalOperationFault(e) || FaultHelpers.isInvalidParameterFault(e) && StringUtils
                .contains(FaultHelpers.getFaultReason(e), CERTIFICATE_EXCEEDS_ERROR_MGS);
    }
}
