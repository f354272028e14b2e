/*
 * Installs the server's certificate on one device and removes it again. setup takes the first
 * certificate from ServerConfig and requires a dotted name, either in its subject CN or in a
 * subject alternative name of type NAME_TYPE_IA5_STRING or NAME_TYPE_OCTET_STRING. It then stores
 * the certificate's encoded bytes and imports them through HpCertificateManagement; cleanup
 * removes those same bytes. Failures surface as ApplicationException with CERT_INSTRUCTIONS
 * appended.
 */
package com.brarorex.device.web.hp.auth;

import biz.papercut.pcng.util.ApplicationException;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;
import com.brarorex.server.lang.service.ServerConfig;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class HpCertificateRegistration extends HpDeviceRegistrationBase {

    private static final int NAME_TYPE_IA5_STRING = 2;
    private static final int NAME_TYPE_OCTET_STRING = 7;
    private static final String FQDN_OR_IP_SEPARATOR = ".";
    private static final String CERT_INSTRUCTIONS =
            "Install a valid certificate, or disable SSL and change port from advanced config key.";
    private final HpCertificateManagement certAdmin;
    private final ServerConfig serverConfig;
    /**
     * Bytes imported by setup, which cleanup removes. If setup never reached the assignment,
     * cleanup passes null and the size check in HpCertificateManagement rejects it.
     */
    private byte[] importedCert;

    public HpCertificateRegistration(final long deviceId,
                                     final OXPdDiscoveryTree discoveryTree,
                                     final String serverBaseUrl,
                                     final HpCertificateManagement certAdmin,
                                     final ServerConfig serverConfig) {

        super(deviceId, discoveryTree, serverBaseUrl);
        this.certAdmin = certAdmin;
        this.serverConfig = serverConfig;
    }

    @Override
    public void setup() {
        Certificate[] certificates = serverConfig.getCertificates();
        if (certificates.length == 0) {
            throw new ApplicationException("No certificate found. " + CERT_INSTRUCTIONS);
        }
        // Only the first entry is used; it is cast to X509Certificate, so a non-X.509 entry throws
        // ClassCastException.
        X509Certificate cert = (X509Certificate) certificates[0];
        // The name check runs before encoding, so a certificate without a dotted name is rejected
        // before the device is contacted.
        validateFqdn(cert);
        try {
            // Assigned before the import call, so importedCert holds the bytes even if the import
            // throws.
            importedCert = cert.getEncoded();
            certAdmin.importCertificate(importedCert);
        } catch (CertificateEncodingException ex) {
            throw new ApplicationException("Certificate encoding error. " + CERT_INSTRUCTIONS);
        }
    }

    private static void validateFqdn(final X509Certificate cert) throws ApplicationException {
        if (!hasFqdn(cert)) {
            throw new ApplicationException("Certificate error: " +
                    "Certificate does not use a fully qualified domain name or IP. " + CERT_INSTRUCTIONS);
        }
    }

    private static Optional<String> getSubjectCn(final X509Certificate cert) {
        String dn = cert.getSubjectX500Principal().getName();
        LdapName ldapName;
        try {
            ldapName = new LdapName(dn);
        } catch (InvalidNameException ine) {
            throw new ApplicationException(
                "Certificate error: invalid DN. " + CERT_INSTRUCTIONS);
        }
        // Takes the first CN in the order getRdns returns, matched case-insensitively; the value
        // is cast to String, so a non-string value fails the cast.
        Optional<String> cn = ldapName.getRdns().stream()
                .filter(rdn -> "cn".equalsIgnoreCase(rdn.getType()))
                .findFirst()
                .map(Rdn::getValue)
                .map(String.class::cast);

        return cn;
    }

    private static boolean isFqdn(final Optional<String> value) {
        return value.filter(v -> v.contains(FQDN_OR_IP_SEPARATOR)).isPresent();
    }

    private static boolean hasFqdn(final X509Certificate cert) {
        try {
            // The CN is tried first; alternative names are parsed only when the CN has no dot.
            return isFqdn(getSubjectCn(cert)) || hasFqdn(cert.getSubjectAlternativeNames());
        } catch (CertificateParsingException cpe) {
            throw new ApplicationException("Certificate error: could not parse certificate. " + CERT_INSTRUCTIONS);
        }
    }

    private static boolean hasFqdn(final Collection<List<?>> subjectAltNames) {
        // A null collection means the certificate has no alternative names, which counts as no
        // match.
        return subjectAltNames != null
                && subjectAltNames.stream()
                    .map(HpCertificateRegistration::getIpOrFqdnIfAny)
                    .anyMatch(HpCertificateRegistration::isFqdn);
    }

    private static Optional<String> getIpOrFqdnIfAny(final List<?> list) {
        if (list != null && list.size() > 1) {
            // The first entry is the name type as an Integer. Only the NAME_TYPE_IA5_STRING and
            // NAME_TYPE_OCTET_STRING types with a String second entry are kept; every other entry
            // gives empty.
            int firstEntry = (Integer) list.get(0);
            if (firstEntry == NAME_TYPE_IA5_STRING || firstEntry == NAME_TYPE_OCTET_STRING) {
                Object secondEntry = list.get(1);
                if (secondEntry instanceof String) {
                    return Optional.of((String) secondEntry);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void cleanup() {
        certAdmin.removeCertificate(importedCert);
    }
}
