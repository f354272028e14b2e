// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class BrowserTargetCommon {

    protected String queryString;
    protected WebResource webApplication;

    public BrowserTargetCommon() {
    }

    public BrowserTargetCommon(final String queryString, final WebResource webApplication) {
        this.queryString = queryString;
        this.webApplication = webApplication;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(final String value) {
        this.queryString = value;
    }

    public WebResource getWebApplication() {
        return webApplication;
    }

    public void setWebApplication(final WebResource value) {
        this.webApplication = value;
    }

    @Override
    public String toString() {
        return "BrowserTargetCommon{" + "queryString=" + queryString
                + ", webApplication=" + webApplication + "}";
    }
}
