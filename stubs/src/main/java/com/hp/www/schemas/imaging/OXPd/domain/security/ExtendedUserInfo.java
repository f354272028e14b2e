// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.security;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ExtendedUserInfo {

    protected AuthenticatedUserInfo authenticatedUserInfo;

    public ExtendedUserInfo() {
    }

    public ExtendedUserInfo(final AuthenticatedUserInfo authenticatedUserInfo) {
        this.authenticatedUserInfo = authenticatedUserInfo;
    }

    public AuthenticatedUserInfo getAuthenticatedUserInfo() {
        return authenticatedUserInfo;
    }

    public void setAuthenticatedUserInfo(final AuthenticatedUserInfo value) {
        this.authenticatedUserInfo = value;
    }

    @Override
    public String toString() {
        return "ExtendedUserInfo{" + "authenticatedUserInfo=" + authenticatedUserInfo + "}";
    }
}
