// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

/**
 * The printer's certificate store.
 */
public interface ICertificateManagementProxy {

    void ImportCertificate(byte[] certificate) throws OXPdFaultException;

    void RemoveCertificate(byte[] certificate) throws OXPdFaultException;
}
