// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.authentication;

import com.hp.www.schemas.imaging.OXPd.common.BrowserTargetCommon;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationAgentRecord {

    protected String id;
    protected String name;
    protected LocalizedStrings localizedNames;
    protected LocalizedStrings localizedDescriptions;
    protected WebResourceWithTimeout authenticationAgent;
    protected boolean enablePrePromptCheck;
    protected BrowserTargetCommon userPromptTarget;
    protected boolean enableSignOutNotification;
    protected int minRetryInterval;
    protected int maxRetryInterval;
    protected String serverContextId;

    public AuthenticationAgentRecord() {
    }

    public AuthenticationAgentRecord(final String id, final String name, final LocalizedStrings localizedNames, final LocalizedStrings localizedDescriptions, final WebResourceWithTimeout authenticationAgent, final boolean enablePrePromptCheck, final BrowserTargetCommon userPromptTarget, final boolean enableSignOutNotification, final int minRetryInterval, final int maxRetryInterval, final String serverContextId) {
        this.id = id;
        this.name = name;
        this.localizedNames = localizedNames;
        this.localizedDescriptions = localizedDescriptions;
        this.authenticationAgent = authenticationAgent;
        this.enablePrePromptCheck = enablePrePromptCheck;
        this.userPromptTarget = userPromptTarget;
        this.enableSignOutNotification = enableSignOutNotification;
        this.minRetryInterval = minRetryInterval;
        this.maxRetryInterval = maxRetryInterval;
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

    public WebResourceWithTimeout getAuthenticationAgent() {
        return authenticationAgent;
    }

    public void setAuthenticationAgent(final WebResourceWithTimeout value) {
        this.authenticationAgent = value;
    }

    public boolean isEnablePrePromptCheck() {
        return enablePrePromptCheck;
    }

    public void setEnablePrePromptCheck(final boolean value) {
        this.enablePrePromptCheck = value;
    }

    public BrowserTargetCommon getUserPromptTarget() {
        return userPromptTarget;
    }

    public void setUserPromptTarget(final BrowserTargetCommon value) {
        this.userPromptTarget = value;
    }

    public boolean isEnableSignOutNotification() {
        return enableSignOutNotification;
    }

    public void setEnableSignOutNotification(final boolean value) {
        this.enableSignOutNotification = value;
    }

    public int getMinRetryInterval() {
        return minRetryInterval;
    }

    public void setMinRetryInterval(final int value) {
        this.minRetryInterval = value;
    }

    public int getMaxRetryInterval() {
        return maxRetryInterval;
    }

    public void setMaxRetryInterval(final int value) {
        this.maxRetryInterval = value;
    }

    public String getServerContextId() {
        return serverContextId;
    }

    public void setServerContextId(final String value) {
        this.serverContextId = value;
    }

    @Override
    public String toString() {
        return "AuthenticationAgentRecord{" + "id=" + id
                + ", name=" + name
                + ", localizedNames=" + localizedNames
                + ", localizedDescriptions=" + localizedDescriptions
                + ", authenticationAgent=" + authenticationAgent
                + ", enablePrePromptCheck=" + enablePrePromptCheck
                + ", userPromptTarget=" + userPromptTarget
                + ", enableSignOutNotification=" + enableSignOutNotification
                + ", minRetryInterval=" + minRetryInterval
                + ", maxRetryInterval=" + maxRetryInterval
                + ", serverContextId=" + serverContextId + "}";
    }
}
