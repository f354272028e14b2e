package com.brarorex.device.web.konica.controller.helper;

import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.util.FaxRecipientUtils;
import com.brarorex.server.lang.service.ConfigManager;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FaxRecipientHelper {

  public void addNewRecipientToSession(ConfigManager configManager,
                                       DeviceSession deviceSession,
                                       String newName,
                                       String newNumber,
                                       String newCompany) {
    // The helper returns a map that replaces the session's scan job fields as a whole.
    final Map<String, String> newUpdatedJobFields =
        FaxRecipientUtils.addNewRecipientToJobFields(configManager,
            deviceSession.getScanJobFields(),
            newName,
            newNumber,
            newCompany);
    deviceSession.setScanJobFieldValues(newUpdatedJobFields);
  }

  public void deleteRecipientFromSession(DeviceSession deviceSession, int indexToRemove) {
    // The same replace pattern as adding: whatever map comes back becomes the session's full set
    // of job fields.
    final Map<String, String> remainingRecipientsAfterDelete = FaxRecipientUtils.deleteRecipientFromJobFields(
        deviceSession.getScanJobFields(),
        indexToRemove
    );
    deviceSession.setScanJobFieldValues(remainingRecipientsAfterDelete);
  }

  /**
   * Does the current device session contain any saved fax recipients?
   *
   * @param deviceSession The session to check for fax recipient presence.
   * @return true if a recipient has been set at the minimum already, false otherwise.
   */
  public boolean hasRecipientInSession(DeviceSession deviceSession) {
    // Presence is judged by the fax number field alone. A missing, null or empty value means no
    // recipient.
    final String faxFieldNumber = deviceSession.getScanJobFields().get("type-field.fax-number");
    return faxFieldNumber != null && !faxFieldNumber.isEmpty();
  }
}
