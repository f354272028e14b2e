// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.service.scan.BasicOptions2;
import com.hp.www.schemas.imaging.OXPd.service.scan.BasicOptionsProfile2;
import com.hp.www.schemas.imaging.OXPd.service.scan.ColorMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileOptions;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileType;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanTicket2;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanTicketValidation;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScannerStatus;
import com.hp.www.schemas.imaging.OXPd.service.scan.TransmissionMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.TransmissionModeProfile;

/**
 * The printer's scan service.
 */
public interface IScanProxy {

    ScannerStatus GetScannerStatus() throws OXPdFaultException;

    TransmissionModeProfile GetTransmissionModeProfile() throws OXPdFaultException;

    BasicOptionsProfile2 GetBasicOptionsProfile2(TransmissionMode transmissionMode) throws OXPdFaultException;

    BasicOptions2 GetDefaultBasicOptions2(TransmissionMode transmissionMode) throws OXPdFaultException;

    FileOptions GetDefaultFileOptions(FileType fileType, ColorMode colorMode) throws OXPdFaultException;

    ScanTicketValidation ValidateScanTicket2(ScanTicket2 scanTicket) throws OXPdFaultException;

    String StartScanJob2(String uiContextId, String serverContextId, ScanTicket2 scanTicket) throws OXPdFaultException;

    void CancelScanJob(String uiContextId, String jobId) throws OXPdFaultException;
}
