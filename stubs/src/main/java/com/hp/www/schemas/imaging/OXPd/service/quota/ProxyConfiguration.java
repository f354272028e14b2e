// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.quota;

import com.hp.www.schemas.imaging.OXPd.common.BrowserTargetCommon;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProxyConfiguration {

    protected String id;
    protected String name;
    protected LocalizedStrings localizedNames;
    protected LocalizedStrings localizedDescriptions;
    protected WebResourceWithTimeout quotaAgent;
    protected boolean enableStartJobCheck;
    protected boolean enablePostAuthCreditsString;
    protected BrowserTargetCommon startJobUserPromptTarget;
    protected BrowserTargetCommon limitReachedUserPromptTarget;
    protected int minRetryInterval;
    protected int maxRetryInterval;
    protected String serverContextId;

    public ProxyConfiguration() {
    }

    public ProxyConfiguration(final String id, final String name, final LocalizedStrings localizedNames, final LocalizedStrings localizedDescriptions, final WebResourceWithTimeout quotaAgent, final boolean enableStartJobCheck, final boolean enablePostAuthCreditsString, final BrowserTargetCommon startJobUserPromptTarget, final BrowserTargetCommon limitReachedUserPromptTarget, final int minRetryInterval, final int maxRetryInterval, final String serverContextId) {
        this.id = id;
        this.name = name;
        this.localizedNames = localizedNames;
        this.localizedDescriptions = localizedDescriptions;
        this.quotaAgent = quotaAgent;
        this.enableStartJobCheck = enableStartJobCheck;
        this.enablePostAuthCreditsString = enablePostAuthCreditsString;
        this.startJobUserPromptTarget = startJobUserPromptTarget;
        this.limitReachedUserPromptTarget = limitReachedUserPromptTarget;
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

    public WebResourceWithTimeout getQuotaAgent() {
        return quotaAgent;
    }

    public void setQuotaAgent(final WebResourceWithTimeout value) {
        this.quotaAgent = value;
    }

    public boolean isEnableStartJobCheck() {
        return enableStartJobCheck;
    }

    public void setEnableStartJobCheck(final boolean value) {
        this.enableStartJobCheck = value;
    }

    public boolean isEnablePostAuthCreditsString() {
        return enablePostAuthCreditsString;
    }

    public void setEnablePostAuthCreditsString(final boolean value) {
        this.enablePostAuthCreditsString = value;
    }

    public BrowserTargetCommon getStartJobUserPromptTarget() {
        return startJobUserPromptTarget;
    }

    public void setStartJobUserPromptTarget(final BrowserTargetCommon value) {
        this.startJobUserPromptTarget = value;
    }

    public BrowserTargetCommon getLimitReachedUserPromptTarget() {
        return limitReachedUserPromptTarget;
    }

    public void setLimitReachedUserPromptTarget(final BrowserTargetCommon value) {
        this.limitReachedUserPromptTarget = value;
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
        return "ProxyConfiguration{" + "id=" + id
                + ", name=" + name
                + ", localizedNames=" + localizedNames
                + ", localizedDescriptions=" + localizedDescriptions
                + ", quotaAgent=" + quotaAgent
                + ", enableStartJobCheck=" + enableStartJobCheck
                + ", enablePostAuthCreditsString=" + enablePostAuthCreditsString
                + ", startJobUserPromptTarget=" + startJobUserPromptTarget
                + ", limitReachedUserPromptTarget=" + limitReachedUserPromptTarget
                + ", minRetryInterval=" + minRetryInterval
                + ", maxRetryInterval=" + maxRetryInterval
                + ", serverContextId=" + serverContextId + "}";
    }
}
