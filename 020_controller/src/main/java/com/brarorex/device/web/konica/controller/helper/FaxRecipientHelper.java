/*
 * Adds or removes fax recipients for a device session. FaxRecipientUtils builds an updated scan
 * job field map, and each method writes that map back with setScanJobFieldValues.
 */
package com.brarorex.device.web.konica.controller.helper;

import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.util.FaxRecipientUtils;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FaxRecipientHelper
{

    public void addNewRecipientToSession(DeviceSession deviceSession, String newName,
            String newNumber, String newCompany)
    {
        Map<String, String> savedFields = FaxRecipientUtils.addNewRecipientToJobFields(
                deviceSession.getScanJobFields(), newName, newNumber, newCompany);
        // Commit recipient update
        deviceSession.setScanJobFieldValues(savedFields);
    }

    /**
     * The index comes from the delete request parameter parsed in ScanDetailsController.delete.
     */
    public void deleteRecipientFromSession(DeviceSession deviceSession, int index)
    {
        Map<String, String> savedFields = FaxRecipientUtils.deleteRecipientFromJobFields(
                deviceSession.getScanJobFields(), index);
        // Commit recipient update
        deviceSession.setScanJobFieldValues(savedFields);
    }

}
