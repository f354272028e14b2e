package com.brarorex.device.web.ricoh;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import okhttp3.CertificatePinner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to identify the highest or root certificate in a chain
 * and calculate its SHA-256 pin.
 */
public class CertificateFingerprintExtractor {
    private static final Logger logger = LoggerFactory.getLogger(CertificateFingerprintExtractor.class);

    /**
     * Finds the root by self-signature verification.
     * It scans the list for the certificate that is signed by itself.
     */
    public static X509Certificate findTrueRootOrHighest(List<X509Certificate> chain) {
        if (chain == null || chain.isEmpty()) {
            return null;
        }

        // The true root is the one self-signed. Its signature and public key belong to the same entity.
        for (X509Certificate cert : chain) {
            // The first self-signed certificate in list order wins, wherever it sits in the chain.
            // Otherwise the last entry is used.
            if (isSelfSigned(cert)) {
                return cert; // Found the true root
            }
        }

        // If the chain doesn't include the root certificate, the last certificate is taken as the highest issuer.
        return chain.getLast();
    }

    /**
     * A certificate is treated as a root when its DNs match and it verifies with its own public key.
     */
    private static boolean isSelfSigned(X509Certificate cert) {
        // The DN comparison comes first, so verify() runs only on candidates. A certificate whose
        // subject equals its issuer but was signed by another key fails verify() and falls through
        // to false.
        if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            try {
                cert.verify(cert.getPublicKey());
                return true;
            } catch (Exception e) {
                // DNs match but signature verification failed, so it is not treated as self-signed.
                logger.debug("Certificate has matching DNs but failed self-signature check: {}", cert.getSubjectX500Principal());
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty array, and also when no entry is an X509Certificate.
     * Non-X509 entries are dropped before the root search, and the remaining entries keep their
     * order.
     */
    public static String getTopLevelFingerPrint(Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return null;
        }

        List<X509Certificate> x509List = Arrays.stream(chain)
                .filter(X509Certificate.class::isInstance)
                .map(X509Certificate.class::cast)
                .toList();

        if (x509List.isEmpty()) {
            return null;
        }

        // 1. Identify the Highest/Root Certificate
        X509Certificate topCert = findTrueRootOrHighest(x509List);

        if (topCert == null) {
            logger.warn("Highest CA not identified, falling back to leaf certificate fingerprint.");
            topCert = x509List.getFirst(); // Fallback to leaf if CA logic fails
        }

        return calculateFingerprint(topCert);
    }

    /**
     * Calculates the SHA-256 pin of the certificate's public key.
     */
    public static String calculateFingerprint(X509Certificate cert) {
        // OkHttp's pin is "sha256/" plus the base64 SHA-256 of the public key info, not of the
        // whole certificate. A reissued certificate with the same key gives the same pin.
        return CertificatePinner.pin(cert);
    }
}
