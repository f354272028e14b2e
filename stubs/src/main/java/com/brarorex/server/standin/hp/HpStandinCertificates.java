/*
 * Stands in for an HP printer (OXPd): its certificate store and device information, in memory.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.ICertificateManagementProxy;
import com.hp.www.oxpd.helpers.IDeviceInfoProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.service.deviceinfo.ManufacturerInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Certificates the printer trusts (at most 10 KiB each, X.509). */
public final class HpStandinCertificates implements ICertificateManagementProxy {

    private static final int MAX_SIZE = 10 * 1024;

    private final List<byte[]> certificates = new ArrayList<>();

    final IDeviceInfoProxy deviceInfo = () -> new ManufacturerInfo("HP", "Stand-in MFP");

    @Override
    public synchronized void ImportCertificate(final byte[] certificate) throws OXPdFaultException {
        if (certificate == null || certificate.length > MAX_SIZE) {
            throw HpStandinPrinter.invalidParameter("Certificate exceeds max size limit");
        }
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
        } catch (CertificateException e) {
            throw HpStandinPrinter.invalidParameter("Not an X.509 certificate: " + e.getMessage());
        }
        if (indexOf(certificate) < 0) {
            certificates.add(certificate.clone());
        }
    }

    @Override
    public synchronized void RemoveCertificate(final byte[] certificate) throws OXPdFaultException {
        final int index = indexOf(certificate);
        if (index < 0) {
            throw HpStandinPrinter.invalidParameter("No such certificate in the store");
        }
        certificates.remove(index);
    }

    private int indexOf(final byte[] certificate) {
        for (int i = 0; i < certificates.size(); i++) {
            if (Arrays.equals(certificates.get(i), certificate)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int count() {
        return certificates.size();
    }
}
