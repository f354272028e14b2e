/*
 * Imports and removes a certificate in the device's certificate store through a certificate
 * management proxy, which the constructor builds once from the discovery tree and the admin
 * details. Both operations first check that the bytes are between 1 and 10240 long, so a rejected
 * certificate never reaches the device. Import faults become CertificateImportException, with a
 * separate message when the store is judged full. Removal faults go through
 * HpOxpProUtils.executeOxpdAction, which turns them into an ApplicationException.
 */
package com.brarorex.device.web.hp.pro.auth;

import com.hp.www.oxpdpro.helpers.FaultHelpers;
import com.hp.www.oxpdpro.helpers.ICertificateManagementProxy;
import com.hp.www.oxpdpro.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.pro.soap.HpOxpProUtils;
import com.brarorex.server.lang.ext.device.CertificateImportException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage certificate on the device
 */
public class HpOxpProCertificateManagement {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpProCertificateManagement.class);

    private final ICertificateManagementProxy certMgtProxy;
    private final HpDeviceAdminDetails adminDetails;

    public HpOxpProCertificateManagement(
            final HpDeviceAdminDetails adminDetails, final OXPdDiscoveryTree discoveryTree, final HpOxpProUtils oxpdUtils) {
        this.adminDetails = adminDetails;
        // The proxy is built from the hostname and admin password at construction time and reused
        // for every later call on this instance.
        certMgtProxy = oxpdUtils.createCertificateManagementProxy(discoveryTree, adminDetails);
    }

    /**
     * Import the certificate on the device
     */
    public void importCertificate(final byte[] certificateInByte) {
        validate(certificateInByte);
        try {
            certMgtProxy.ImportCertificate(certificateInByte);
        } catch (OXPdFaultException ex) {
            // Only OXPdFaultException is caught here; a CertificateImportException from validate
            // propagates before the device is called.
            if (isCertificateStoreReachedMaxSize(ex)) {
                logger.error("Device's certificate store has reached its maximum size. Delete unused certificates. deviceId: {}", adminDetails.getDeviceId());
                throw new CertificateImportException("Device's certificate store has reached its maximum size. Delete unused certificates.");
            } else {
                logger.error("Device native error for deviceId: {}", adminDetails.getDeviceId(), ex);
                throw new CertificateImportException("Could not import certificate into the device certificate store");
            }
        }
    }

    /**
     * Remove the certificate from device
     */
    public void removeCertificate(final byte[] certificateInByte) {
        validate(certificateInByte);
        // The shared helper maps an "Unauthorized:" fault message to a login failure and otherwise
        // adds the fault reason to this message.
        HpOxpProUtils.executeOxpdAction(
                "Could not remove certificate from the device certificate store for deviceId: " + adminDetails.getDeviceId(),
                () -> certMgtProxy.RemoveCertificate(certificateInByte));
    }

    private void validate(final byte[] certificateInByte) throws CertificateImportException {
        // The bounds are inclusive: 1 and 10240 bytes pass, while null, an empty array or 10241
        // bytes are rejected.
        if (certificateInByte == null || certificateInByte.length < 1 || certificateInByte.length > 10240) {
            logger.debug("Certificate size should be between 1 and 10240 for deviceId: {}", adminDetails.getDeviceId());
            throw new CertificateImportException("Certificate size should be between 1 and 10240.");
        }
    }

    /**
     * Check that the device certificate store has reached maximum size
     */
    boolean isCertificateStoreReachedMaxSize(OXPdFaultException e) {
        logger.debug("isCertificateStoreReachedMaxSize OXPd exception fault reason: {}", FaultHelpers.getFaultReason(e));
        // Because && binds tighter than ||, any illegal-operation fault counts as a full store,
        // whatever its reason; an invalid-parameter fault counts only when its reason contains
        // "Certificate exceeds max size limit".
        return FaultHelpers.isIllegalOperationFault(e)
                || FaultHelpers.isInvalidParameterFault(e)
                && StringUtils.contains(FaultHelpers.getFaultReason(e), "Certificate exceeds max size limit");
    }

}
