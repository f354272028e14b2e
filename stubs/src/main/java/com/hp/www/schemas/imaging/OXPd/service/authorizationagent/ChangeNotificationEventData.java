// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.authorizationagent;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ChangeNotificationEventData {

    protected String changeType;

    public ChangeNotificationEventData() {
    }

    public ChangeNotificationEventData(final String changeType) {
        this.changeType = changeType;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(final String value) {
        this.changeType = value;
    }

    @Override
    public String toString() {
        return "ChangeNotificationEventData{" + "changeType=" + changeType + "}";
    }
}
