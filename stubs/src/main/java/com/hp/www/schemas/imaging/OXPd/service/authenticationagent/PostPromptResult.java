// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.authenticationagent;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PostPromptResult {

    protected PostPromptResultCode resultCode;
    protected AuthenticationInfo authenticationInfo;
    protected String failureMessage;

    public PostPromptResult() {
    }

    public PostPromptResult(final PostPromptResultCode resultCode, final AuthenticationInfo authenticationInfo, final String failureMessage) {
        this.resultCode = resultCode;
        this.authenticationInfo = authenticationInfo;
        this.failureMessage = failureMessage;
    }

    public PostPromptResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(final PostPromptResultCode value) {
        this.resultCode = value;
    }

    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    public void setAuthenticationInfo(final AuthenticationInfo value) {
        this.authenticationInfo = value;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(final String value) {
        this.failureMessage = value;
    }

    @Override
    public String toString() {
        return "PostPromptResult{" + "resultCode=" + resultCode
                + ", authenticationInfo=" + authenticationInfo
                + ", failureMessage=" + failureMessage + "}";
    }
}
