/*
 * Tightens certificate validation in the inherited registration flow: the certificate must name an
 * IPv4 or IPv6 address in its subject CN or alternative names, and it must be a CA certificate.
 * Import and removal are inherited unchanged.
 */
package com.brarorex.device.web.hp.pro.auth;

import biz.papercut.pcng.util.ApplicationException;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.server.lang.ext.device.CertificateImportException;
import com.brarorex.server.lang.service.ServerConfig;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpProCertificationRegistration extends HpOxpProCertificateRegistration {

    private static final Logger logger = LoggerFactory.getLogger(HpProCertificationRegistration.class);
    /**
     * X509Certificate.getBasicConstraints returns -1 when the extension is absent or CA is false;
     * otherwise it returns the path length limit.
     */
    public static final int BASIC_CONSTRAINTS_NOT_PRESENT_OR_CA_FALSE = -1;

    public HpProCertificationRegistration(
            final long deviceId, final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl,
            final HpOxpProCertificateManagement certAdmin, final ServerConfig serverConfig) {
        super(deviceId, discoveryTree, serverBaseUrl, certAdmin, serverConfig);
    }

    @Override
    protected void validateCertificate(final X509Certificate cert) throws ApplicationException {
        // Both conditions are required; unlike the parent class, a domain name without an IP
        // address is rejected.
        if (!containsIpAddress(cert) || !hasBasicConstraints(cert)) {
            throw new CertificateImportException("Certificate does not use an IP address or does not contain Basic Constraints CA extension. "
                    + certInvalidErrorMsg);
        }
    }

    private boolean hasBasicConstraints(X509Certificate cert) {
        logger.debug("Certificate Basic Constraints CA extension: {}", cert.getBasicConstraints());
        // For example, a CA certificate with a path length of 0 returns 0 and passes, and one with
        // no limit returns Integer.MAX_VALUE and also passes.
        return cert.getBasicConstraints() != BASIC_CONSTRAINTS_NOT_PRESENT_OR_CA_FALSE;
    }
}
