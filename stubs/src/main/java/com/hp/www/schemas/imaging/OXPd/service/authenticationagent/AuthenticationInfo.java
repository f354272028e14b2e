// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.authenticationagent;

import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticatedUserInfo;
import com.hp.www.schemas.imaging.OXPd.domain.security.UserOverrides;
import com.hp.www.schemas.imaging.OXPd.domain.security.UserPreferences;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationInfo {

    protected AuthenticatedUserInfo authenticatedUserInfo;
    protected String credentials;
    protected String opaqueAuthenticationToken;
    protected String secondaryToken;
    protected UserPreferences userPreferences;
    protected UserOverrides userOverrides;

    public AuthenticationInfo() {
    }

    public AuthenticationInfo(final AuthenticatedUserInfo authenticatedUserInfo, final String credentials, final String opaqueAuthenticationToken, final String secondaryToken, final UserPreferences userPreferences, final UserOverrides userOverrides) {
        this.authenticatedUserInfo = authenticatedUserInfo;
        this.credentials = credentials;
        this.opaqueAuthenticationToken = opaqueAuthenticationToken;
        this.secondaryToken = secondaryToken;
        this.userPreferences = userPreferences;
        this.userOverrides = userOverrides;
    }

    public AuthenticatedUserInfo getAuthenticatedUserInfo() {
        return authenticatedUserInfo;
    }

    public void setAuthenticatedUserInfo(final AuthenticatedUserInfo value) {
        this.authenticatedUserInfo = value;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(final String value) {
        this.credentials = value;
    }

    public String getOpaqueAuthenticationToken() {
        return opaqueAuthenticationToken;
    }

    public void setOpaqueAuthenticationToken(final String value) {
        this.opaqueAuthenticationToken = value;
    }

    public String getSecondaryToken() {
        return secondaryToken;
    }

    public void setSecondaryToken(final String value) {
        this.secondaryToken = value;
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    public void setUserPreferences(final UserPreferences value) {
        this.userPreferences = value;
    }

    public UserOverrides getUserOverrides() {
        return userOverrides;
    }

    public void setUserOverrides(final UserOverrides value) {
        this.userOverrides = value;
    }

    @Override
    public String toString() {
        return "AuthenticationInfo{" + "authenticatedUserInfo=" + authenticatedUserInfo
                + ", credentials=" + credentials
                + ", opaqueAuthenticationToken=" + opaqueAuthenticationToken
                + ", secondaryToken=" + secondaryToken
                + ", userPreferences=" + userPreferences
                + ", userOverrides=" + userOverrides + "}";
    }
}
