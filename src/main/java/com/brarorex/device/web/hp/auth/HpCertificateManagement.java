/*
 * Wraps a certificate management proxy for one device, created once from the discovery tree and
 * admin details through HpOxpdUtils. Both import and remove check the byte array's size first,
 * then call the proxy, turning device faults into friendlier exceptions with messages meant for
 * the user.
 */
package com.brarorex.device.web.hp.auth;

import biz.papercut.pcng.util.ApplicationException;

import com.hp.www.oxpd.helpers.FaultHelpers;
import com.hp.www.oxpd.helpers.ICertificateManagementProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpdUtils;
import com.brarorex.server.lang.Exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs the certificate management operations available from printers:
 * import, remove certificates.
 */
public class HpCertificateManagement {

    private static final Logger logger = LoggerFactory.getLogger(HpCertificateManagement.class);

    private final ICertificateManagementProxy certMgtProxy;

    public HpCertificateManagement(final HpDeviceAdminDetails adminDetails,
                                   final OXPdDiscoveryTree discoveryTree,
                                   final HpOxpdUtils oxpdUtils) {
        certMgtProxy = oxpdUtils.createCertificateManagementProxy(discoveryTree, adminDetails);
    }

    public void importCertificate(final byte[] certificateInByte) {
        // The size check runs before any device call, so null, empty or oversize input throws
        // ApplicationException without contacting the device.
        validate(certificateInByte);
        try {
            certMgtProxy.ImportCertificate(certificateInByte);
        } catch (OXPdFaultException ex) {
            // An illegal-operation fault is taken to mean the store is full; every other fault
            // gets the generic import message.
            if (isCertificateStoreReachedMaxSize(ex)) {
                throw Exceptions.friendlier(ex,
                        "Device's certificate store has reached its maximum size. Delete unused certificates.");
            }
            throw Exceptions.friendlier(ex, "Could not import certificate into the device certificate store");
        }
    }

    public void removeCertificate(final byte[] certificateInByte) {
        validate(certificateInByte);
        // Error handling goes to HpOxpdUtils.executeOxpdAction with this message; unlike import,
        // there is no separate full-store case.
        HpOxpdUtils.executeOxpdAction("Could not remove certificate from the device certificate store",
                () -> certMgtProxy.RemoveCertificate(certificateInByte));
    }

    private void validate(byte[] certificateInByte) throws ApplicationException {
        // Accepts 1 to 10240 bytes inclusive. For example, 10240 passes and 10241 fails.
        if (certificateInByte == null || certificateInByte.length < 1 || certificateInByte.length > 10240) {
            throw new ApplicationException("Certificate size should be between 1 and 10240.");
        }
    }

    boolean isCertificateStoreReachedMaxSize(final OXPdFaultException e) {
        return FaultHelpers.isIllegalOperationFault(e);
    }
}
