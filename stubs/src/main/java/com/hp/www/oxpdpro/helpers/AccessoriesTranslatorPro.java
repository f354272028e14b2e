// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpdpro.helpers;

import com.hp.www.lecodegen.HidReportEventData;
import com.hp.www.lecodegen.LeHidReport;
import com.hp.www.lecodegen.OwnedAccessoryEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportType;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReports;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventCode;

/**
 * Turns the plain-XML events of a professional-line printer into the OXPd event types.
 */
public final class AccessoriesTranslatorPro {

    private AccessoriesTranslatorPro() {
    }

    public static com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData ToOXPdOwnedAccessoryEventData(
            final OwnedAccessoryEventData event) {
        final com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData result =
                new com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData();
        result.setAccessoryContextId(event.getAccessoryContextId());
        result.setEventCode(event.getEventCode() == null ? null : OwnedAccessoryEventCode.valueOf(event.getEventCode()));
        result.setVendorId(event.getVendorId());
        result.setProductId(event.getProductId());
        result.setSerialNumber(event.getSerialNumber());
        result.setServerContextId(event.getServerContextId());
        return result;
    }

    public static com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData ToOXPdHidReportEventData(
            final HidReportEventData event) {
        final com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData result =
                new com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData();
        result.setAccessoryContextId(event.getAccessoryContextId());
        result.setOrdinal(event.getOrdinal());
        result.setVendorId(event.getVendorId());
        result.setProductId(event.getProductId());
        result.setSerialNumber(event.getSerialNumber());
        result.setServerContextId(event.getServerContextId());
        final HidReports reports = new HidReports();
        for (LeHidReport report : event.getReport()) {
            final HidReport hidReport = new HidReport();
            hidReport.setReportType(report.getReportType() == null ? null : HidReportType.valueOf(report.getReportType()));
            hidReport.setData(report.getData());
            reports.getHidReport().add(hidReport);
        }
        result.setReports(reports);
        return result;
    }
}
