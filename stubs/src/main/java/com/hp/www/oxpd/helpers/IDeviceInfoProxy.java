// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.service.deviceinfo.ManufacturerInfo;

/**
 * The printer's device information service.
 */
public interface IDeviceInfoProxy {

    ManufacturerInfo GetManufacturerInfo() throws OXPdFaultException;
}
