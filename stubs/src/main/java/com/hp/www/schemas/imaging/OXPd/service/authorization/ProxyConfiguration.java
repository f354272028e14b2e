// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.authorization;

import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.security.PermissionSet;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProxyConfiguration {

    protected String id;
    protected String name;
    protected LocalizedStrings localizedNames;
    protected LocalizedStrings localizedDescriptions;
    protected WebResourceWithTimeout authorizationAgent;
    protected PermissionSet guestPermissionSet;
    protected boolean httpBasic;
    protected String userName;
    protected String password;
    protected String publicKey;
    protected boolean renderLocalizationData;
    protected boolean supportPermissionRefresh;
    protected int minPermissionRefreshInterval;
    protected int maxPermissionLockInterval;
    protected String serverContextId;

    public ProxyConfiguration() {
    }

    public ProxyConfiguration(final String id, final String name, final LocalizedStrings localizedNames, final LocalizedStrings localizedDescriptions, final WebResourceWithTimeout authorizationAgent, final PermissionSet guestPermissionSet, final boolean httpBasic, final String userName, final String password, final String publicKey, final boolean renderLocalizationData, final boolean supportPermissionRefresh, final int minPermissionRefreshInterval, final int maxPermissionLockInterval, final String serverContextId) {
        this.id = id;
        this.name = name;
        this.localizedNames = localizedNames;
        this.localizedDescriptions = localizedDescriptions;
        this.authorizationAgent = authorizationAgent;
        this.guestPermissionSet = guestPermissionSet;
        this.httpBasic = httpBasic;
        this.userName = userName;
        this.password = password;
        this.publicKey = publicKey;
        this.renderLocalizationData = renderLocalizationData;
        this.supportPermissionRefresh = supportPermissionRefresh;
        this.minPermissionRefreshInterval = minPermissionRefreshInterval;
        this.maxPermissionLockInterval = maxPermissionLockInterval;
        this.serverContextId = serverContextId;
    }

    public String getId() {
        return id;
    }

    public void setId(final String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(final String value) {
        this.name = value;
    }

    public LocalizedStrings getLocalizedNames() {
        return localizedNames;
    }

    public void setLocalizedNames(final LocalizedStrings value) {
        this.localizedNames = value;
    }

    public LocalizedStrings getLocalizedDescriptions() {
        return localizedDescriptions;
    }

    public void setLocalizedDescriptions(final LocalizedStrings value) {
        this.localizedDescriptions = value;
    }

    public WebResourceWithTimeout getAuthorizationAgent() {
        return authorizationAgent;
    }

    public void setAuthorizationAgent(final WebResourceWithTimeout value) {
        this.authorizationAgent = value;
    }

    public PermissionSet getGuestPermissionSet() {
        return guestPermissionSet;
    }

    public void setGuestPermissionSet(final PermissionSet value) {
        this.guestPermissionSet = value;
    }

    public boolean isHttpBasic() {
        return httpBasic;
    }

    public void setHttpBasic(final boolean value) {
        this.httpBasic = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String value) {
        this.userName = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String value) {
        this.password = value;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(final String value) {
        this.publicKey = value;
    }

    public boolean isRenderLocalizationData() {
        return renderLocalizationData;
    }

    public void setRenderLocalizationData(final boolean value) {
        this.renderLocalizationData = value;
    }

    public boolean isSupportPermissionRefresh() {
        return supportPermissionRefresh;
    }

    public void setSupportPermissionRefresh(final boolean value) {
        this.supportPermissionRefresh = value;
    }

    public int getMinPermissionRefreshInterval() {
        return minPermissionRefreshInterval;
    }

    public void setMinPermissionRefreshInterval(final int value) {
        this.minPermissionRefreshInterval = value;
    }

    public int getMaxPermissionLockInterval() {
        return maxPermissionLockInterval;
    }

    public void setMaxPermissionLockInterval(final int value) {
        this.maxPermissionLockInterval = value;
    }

    public String getServerContextId() {
        return serverContextId;
    }

    public void setServerContextId(final String value) {
        this.serverContextId = value;
    }

    @Override
    public String toString() {
        return "ProxyConfiguration{" + "id=" + id
                + ", name=" + name
                + ", localizedNames=" + localizedNames
                + ", localizedDescriptions=" + localizedDescriptions
                + ", authorizationAgent=" + authorizationAgent
                + ", guestPermissionSet=" + guestPermissionSet
                + ", httpBasic=" + httpBasic
                + ", userName=" + userName
                + ", password=" + password
                + ", publicKey=" + publicKey
                + ", renderLocalizationData=" + renderLocalizationData
                + ", supportPermissionRefresh=" + supportPermissionRefresh
                + ", minPermissionRefreshInterval=" + minPermissionRefreshInterval
                + ", maxPermissionLockInterval=" + maxPermissionLockInterval
                + ", serverContextId=" + serverContextId + "}";
    }
}
