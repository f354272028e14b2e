// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidInfo;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryRecord;

/**
 * The printer's accessories service.
 */
public interface IAccessoriesProxy {

    Binding[] GetSupportedCallbackBindings();

    void RegisterOwnedAccessory(OwnedAccessoryRecord record) throws OXPdFaultException;

    void UnregisterAccessory(long vendorId, long productId, String serialNumber) throws OXPdFaultException;

    Accessory[] EnumerateAccessories() throws OXPdFaultException;

    OwnedAccessoryRecord[] GetOwnedAccessoryRecords() throws OXPdFaultException;

    void ResendOwnedAccessoryEvent(long vendorId, long productId, String serialNumber) throws OXPdFaultException;

    void HidOpen(String accessoryContextId) throws OXPdFaultException;

    void HidClose(String accessoryContextId) throws OXPdFaultException;

    HidInfo HidGetInfo(String accessoryContextId) throws OXPdFaultException;

    void HidStartReading(String accessoryContextId, String serverContextId, WebResourceWithTimeout callback) throws OXPdFaultException;

    void HidStopReading(String accessoryContextId) throws OXPdFaultException;

    void HidWriteReport(String accessoryContextId, HidReport report) throws OXPdFaultException;
}
