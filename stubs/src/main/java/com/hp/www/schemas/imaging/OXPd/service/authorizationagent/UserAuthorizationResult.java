// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.authorizationagent;

import com.hp.www.schemas.imaging.OXPd.domain.security.PermissionSet;
import com.hp.www.schemas.imaging.OXPd.domain.security.UserOverrides;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserAuthorizationResult {

    protected PermissionSet userPermissionSet;
    protected UserOverrides authorizedUserOverrides;

    public UserAuthorizationResult() {
    }

    public PermissionSet getUserPermissionSet() {
        return userPermissionSet;
    }

    public void setUserPermissionSet(final PermissionSet value) {
        this.userPermissionSet = value;
    }

    public UserOverrides getAuthorizedUserOverrides() {
        return authorizedUserOverrides;
    }

    public void setAuthorizedUserOverrides(final UserOverrides value) {
        this.authorizedUserOverrides = value;
    }

    @Override
    public String toString() {
        return "UserAuthorizationResult{" + "userPermissionSet=" + userPermissionSet
                + ", authorizedUserOverrides=" + authorizedUserOverrides + "}";
    }
}
