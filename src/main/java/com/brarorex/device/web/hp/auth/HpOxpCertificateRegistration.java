/*
 * Installs the server's self-signed certificate on an HP device in setup and removes it again in
 * cleanup, using HpOxpCertificateManagement for the device calls. Before import, the certificate
 * must name a host, either by an IPv4 address or by a dotted host name, found in the subject CN or
 * in the subject alternative names. The static helpers parse the CN with LdapName and read
 * alternative names as Java's lists of a type tag followed by a value. CA-issued certificates are
 * not imported, and cleanup removes only the bytes that setup recorded.
 */
package com.brarorex.device.web.hp.auth;

import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.NetworkUtils;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;
import com.brarorex.device.web.hp.HpMessagesPackage;
import com.brarorex.server.lang.ext.device.CertificateImportException;
import com.brarorex.server.lang.service.ServerConfig;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpOxpCertificateRegistration extends HpDeviceRegistrationBase {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpCertificateRegistration.class);

    /**
     * Type tags compared with the first element of each alternative-name entry: entries tagged
     * NAME_TYPE_IA5_STRING are checked as host names and those tagged NAME_TYPE_OCTET_STRING as
     * IPv4 addresses.
     */
    public static final int NAME_TYPE_IA5_STRING = 2;
    public static final int NAME_TYPE_OCTET_STRING = 7;
    public static final String FQDN_SEPARATOR = ".";
    public static final String MESSAGE_INVALID_SSL_CERTIFICATE = "hp-oxpd.invalid-certificate.msg";
    /**
     * Static, so it is shared across instances; setup fills it from the message bundle, and the
     * static validators append it to their errors.
     */
    protected static String certInvalidErrorMsg;

    private final HpOxpCertificateManagement certAdmin;
    private final ServerConfig serverConfig;
    /**
     * Encoded form of the certificate sent in setup; cleanup passes the same bytes to the device
     * for removal.
     */
    private byte[] importedCert;

    public HpOxpCertificateRegistration(final long deviceId,
            final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl,
            final HpOxpCertificateManagement certAdmin, final ServerConfig serverConfig) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.certAdmin = certAdmin;
        this.serverConfig = serverConfig;
    }

    @Override
    public void setup() {
        final Certificate[] certificates = serverConfig.getCertificates();
        certInvalidErrorMsg = Messages.getString(HpMessagesPackage.class, MESSAGE_INVALID_SSL_CERTIFICATE);
        // An empty certificate array fails setup outright instead of registering without a
        // certificate.
        if (certificates.length == 0) {
            throw new CertificateImportException("No certificate found to install for device: " + " "
                    + deviceId + " Error: " + certInvalidErrorMsg);
        } else if (serverConfig.usingSelfSignedCertificate()) {
            logger.debug("Installing self-signed certificate for deviceId: {}", deviceId);
            // Only the first certificate of the chain is validated and imported, and it is cast to
            // X509Certificate.
            final X509Certificate cert = (X509Certificate) certificates[0];
            validateCertificate(cert);
            try {
                // importedCert is set before the import call, which is what gives cleanup bytes to
                // remove.
                importedCert = cert.getEncoded();
                certAdmin.importCertificate(importedCert);
            } catch (final CertificateEncodingException ex) {
                logger.debug("Certificate encoding error. ", ex);
                throw new CertificateImportException(
                        "Certificate encoding error. " + certInvalidErrorMsg);
            }
        } else {
            // With a CA-signed certificate importedCert stays null, so cleanup makes no device
            // call.
            logger.debug("It's CA certificate so not importing it on the device {} from PaperCut. Install root "
                    + "and intermediate certificate if required via device EWS Security > Certificate Management ",
                    deviceId);
        }
    }

    public static void validateCertificate(final X509Certificate cert) {
        // Fails only when neither test passes: a certificate with an IPv4 CN and no alternative
        // names is accepted, as is one whose only host appears as a dotted alternative name.
        if (!containsIpV4Address(cert) && !containsFqdn(cert)) {
            throw new CertificateImportException(
                    "Certificate does not use a fully qualified domain name or IP. " + certInvalidErrorMsg);
        }
    }

    public static Optional<String> getSubjectCn(final X509Certificate cert) {
        // getName yields the RFC 2253 form, which LdapName parses into RDNs; a parse failure
        // becomes CertificateImportException.
        final String dn = cert.getSubjectX500Principal().getName();
        LdapName ldapName;
        try {
            ldapName = new LdapName(dn);
        } catch (InvalidNameException ine) {
            throw new CertificateImportException("Invalid DN. " + certInvalidErrorMsg);
        }
        // Takes the first RDN whose type is CN in any letter case, in the order LdapName.getRdns
        // returns them; an empty Optional means the subject has no CN.
        Optional<String> cn = ldapName.getRdns().stream()
                .filter(rdn -> "cn".equalsIgnoreCase(rdn.getType()))
                .findFirst().map(Rdn::getValue).map(String.class::cast);
        logger.debug("Certificate CN={}", cn.orElse("none"));
        return cn;
    }

    private static boolean isFqdn(@Nullable final  String value) {
        // A dotted value that NetworkUtils accepts as IPv4 is excluded, so an address is not
        // counted as a host name; a single label without a dot never passes.
        return value != null && value.contains(FQDN_SEPARATOR) && !isIpV4Address(value);
    }

    public static boolean containsFqdn(final X509Certificate cert) {
        return isFqdn(getSubjectCn(cert).orElse(null)) || hasFqdn(getSubjectAltNames(cert));
    }

    private static boolean hasFqdn(final Collection<List<?>> subjectAltNames) {
        // A null collection, which getSubjectAltNames returns when the certificate has no
        // alternative names, yields false; entries of other types map to null and isFqdn rejects
        // them.
        return subjectAltNames != null
                && subjectAltNames.stream()
                .map(HpOxpCertificateRegistration::getFqdnIfAny)
                .map(s -> s.orElse(null))
                .anyMatch(HpOxpCertificateRegistration::isFqdn);
    }


    @Nullable
    @SuppressWarnings({"NullableProblems", "ReturnOfNull"})
    public static Collection<List<?>> getSubjectAltNames(final X509Certificate cert) {
        try {
            // Java returns null when the extension is absent, and that null is passed on, so
            // callers must check for it.
            final Collection<List<?>> certSubjectAlternativeNames = cert.getSubjectAlternativeNames();
            if (logger.isDebugEnabled()) {
                logSubjectAltNames(certSubjectAlternativeNames);
            }
            return certSubjectAlternativeNames;
        } catch (CertificateParsingException e) {
            throw new CertificateImportException("Could not parse certificate. " + certInvalidErrorMsg);
        }
    }

    private static void logSubjectAltNames(final @Nullable Collection<List<?>> subjectAltNames) {
        final List<String> subjectAltNameValues = new ArrayList<>();
        if (subjectAltNames != null && !subjectAltNames.isEmpty()) {
            for (final List<?> san : subjectAltNames) {
                // Keeps only entries whose value is a String, skipping byte-array values, and logs
                // them comma-joined, or "none" when there are none.
                final Object secondEntry = san.get(1);
                if (secondEntry instanceof String) {
                    subjectAltNameValues.add((String) secondEntry);
                }
            }
        }
        final String certSanValues = subjectAltNameValues.stream()
                .filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(","));
        logger.debug("Certificate SAN={}", certSanValues.isEmpty() ? "none" : certSanValues);
    }

    private static Optional<String> getFqdnIfAny(final List<?> list) {
        if (list != null && list.size() > 1) {
            // The first element is the Integer type tag; a list of one element or fewer, or a
            // value that is not a String, gives an empty Optional.
            final int firstEntry = (Integer) list.get(0);
            if (firstEntry == NAME_TYPE_IA5_STRING) {
                final Object secondEntry = list.get(1);
                if (secondEntry instanceof String) {
                    return Optional.of((String) secondEntry);
                }
            }
        }
        return Optional.empty();
    }

    private static boolean isIpV4Address(@Nullable String subjectCnOrSan) {
        return subjectCnOrSan != null && NetworkUtils.isIpV4Address(subjectCnOrSan);
    }

    public static boolean containsIpV4Address(X509Certificate cert) {
        // Works like containsFqdn: the CN is checked first, then the alternative names tagged
        // NAME_TYPE_OCTET_STRING.
        return isIpV4Address(getSubjectCn(cert).orElse(null)) || hasIpV4Address(getSubjectAltNames(cert));
    }

    public static boolean hasIpV4Address(final Collection<List<?>> subjectAltNames) {
        return subjectAltNames != null
                && subjectAltNames.stream()
                .map(HpOxpCertificateRegistration::getIpIfPresent)
                .map(s -> s.orElse(null))
                .anyMatch(HpOxpCertificateRegistration::isIpV4Address);
    }

    public static Optional<String> getIpIfPresent(final List<?> list) {
        if (list != null && list.size() > 1) {
            final int firstEntry = (Integer) list.get(0);
            if (firstEntry == NAME_TYPE_OCTET_STRING) {
                final Object secondEntry = list.get(1);
                if (secondEntry instanceof String) {
                    return Optional.of((String) secondEntry);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void cleanup() {
        // Skips removal when setup imported nothing, as with CA certificates or when setup failed
        // before encoding.
        if (importedCert != null && importedCert.length > 0) {
            certAdmin.removeCertificate(importedCert);
        }
    }
}
