/*
 * Installs the server's certificate on the device during setup and removes it again during
 * cleanup. setup reads the server certificates and loads a localized invalid-certificate message
 * into a static field, which every error message then uses. Only when the server uses a
 * self-signed certificate is the first certificate checked by validateCertificate, which
 * subclasses can override, and then imported as its encoded bytes. With a CA-issued certificate
 * nothing is imported, so cleanup has nothing to remove.
 */
package com.brarorex.device.web.hp.pro.auth;

import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.NetworkUtils;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;
import com.brarorex.device.web.hp.HpMessagesPackage;
import com.brarorex.device.web.hp.auth.HpOxpCertificateRegistration;
import com.brarorex.server.lang.ext.device.CertificateImportException;
import com.brarorex.server.lang.service.ServerConfig;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpOxpProCertificateRegistration extends HpDeviceRegistrationBase {
    private static final Logger logger = LoggerFactory.getLogger(HpOxpProCertificateRegistration.class);

    /**
     * Static, so every instance and subclass shares it; setup sets it again on each call, before
     * validateCertificate reads it.
     */
    protected static String certInvalidErrorMsg;
    private final HpOxpProCertificateManagement certAdmin;
    private final ServerConfig serverConfig;
    /**
     * Set before the import call, so it is non-null even if the import then throws; cleanup
     * removes it only when it is set and non-empty.
     */
    private byte[] importedCert;

    public HpOxpProCertificateRegistration(long deviceId,
                                           OXPdDiscoveryTree discoveryTree,
                                           final String serverBaseUrl,
                                           final HpOxpProCertificateManagement certAdmin,
                                           final ServerConfig serverConfig) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.certAdmin = certAdmin;
        this.serverConfig = serverConfig;
    }

    @Override
    public void setup() {
        final Certificate[] certificates = serverConfig.getCertificates();
        certInvalidErrorMsg = Messages.getString(
                HpMessagesPackage.class, "hp-oxpd.invalid-certificate.msg");

        // An empty certificate array stops setup before anything is sent to the device.
        if (certificates.length == 0) {
            throw new CertificateImportException("No certificate found to install for device:  "
                    + deviceId + " Error: " + certInvalidErrorMsg);
        }
        // If CA certificate then not import it in printer cert. store
        if (serverConfig.usingSelfSignedCertificate()) {
            logger.debug("Installing self-signed certificate for deviceId: {}", deviceId);
            // Only the first certificate in the array is used, and it is cast to X509Certificate.
            final X509Certificate cert = (X509Certificate) certificates[0];
            // Overridable; the subclass swaps this rule for a stricter IP and Basic Constraints
            // check.
            validateCertificate(cert);

            // Import certificate
            try {
                // getEncoded returns the certificate's ASN.1 DER encoding, and the same bytes are
                // later used to remove it.
                this.importedCert = cert.getEncoded();
                certAdmin.importCertificate(importedCert);
            } catch (CertificateEncodingException ex) {
                logger.debug("Certificate encoding error. ", ex);
                throw new CertificateImportException("Certificate encoding error. " + certInvalidErrorMsg);
            }
        } else {
            logger.debug("It's CA certificate so not importing it on the device {} from PaperCut. Install root and intermediate certificate if required via device EWS Security > Certificate Management ", deviceId);
        }
    }

    protected void validateCertificate(final X509Certificate cert) {
        // The certificate passes when either an IPv4 address or a fully qualified domain name is
        // found by the HpOxpCertificateRegistration helpers.
        if (!HpOxpCertificateRegistration.containsIpV4Address(cert) && !HpOxpCertificateRegistration.containsFqdn(cert)) {
            throw new CertificateImportException("Certificate does not use a fully qualified domain name or IP. "+certInvalidErrorMsg);
        }
    }

    private static boolean isIpAddress(@Nullable String subjectCnOrSan) {
        // Null means no such name and gives false; both IPv4 and IPv6 forms count.
        return subjectCnOrSan != null && (NetworkUtils.isIpV4Address(subjectCnOrSan) || NetworkUtils.isIpV6Address(subjectCnOrSan));
    }

    protected boolean containsIpAddress(X509Certificate cert) {
        // The subject CN is checked first and the subject alternative names second; a missing CN
        // becomes null, so only the alternative names can match.
        return isIpAddress(HpOxpCertificateRegistration.getSubjectCn(cert).orElse(null)) ||
                hasIpAddress(HpOxpCertificateRegistration.getSubjectAltNames(cert));
    }

    private static boolean hasIpAddress(final Collection<List<?>> subjectAltNames) {
        // A null collection gives false; each entry is mapped to its IP if present, else null,
        // which isIpAddress rejects.
        return subjectAltNames != null && subjectAltNames.stream()
                .map(HpOxpCertificateRegistration::getIpIfPresent)
                .map(s -> s.orElse(null))
                .anyMatch(HpOxpProCertificateRegistration::isIpAddress);
    }

    /**
     * Removes the certificate from the device.
     */
    @Override
    public void cleanup() {
        if (importedCert != null && importedCert.length > 0) {
            // Remove certificate
            certAdmin.removeCertificate(importedCert);
        }
    }
}
