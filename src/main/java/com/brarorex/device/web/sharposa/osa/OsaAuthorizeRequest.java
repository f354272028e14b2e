/*
 * Wraps either form of an OSA authorize request in one immutable object after checking it. Each
 * constructor validates first, so an instance always has a job id with a nested job id, user info
 * with a non-blank account id and device info with a non-blank uuid. Job settings may be null. A
 * flag records which request form the object came from, and toString relies on the validated
 * fields.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ObjectUtils;

import jp.sc.schemas.mfp.osa_1_1.Authorize;
import jp.sc.schemas.mfp.osa_1_1.AuthorizeEx;
import jp.sc.schemas.mfp.osa_1_1.CREDENTIALSBASETYPE;
import jp.sc.schemas.mfp.osa_1_1.DEVICEINFOTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBSETTINGSTYPE;
import jp.sc.schemas.mfp.osa_1_1.MFPJOBIDTYPE;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Provides a convenience wrapper around Osa1_1 services (such as Authorize and AuthorizeEx)
 * which accept similar arguments.
 */
public class OsaAuthorizeRequest {
    
    /**
     * True only when the object was built from an AuthorizeEx request.
     */
    private final boolean isAuthorizeEx;
    private final MFPJOBIDTYPE mfpJobId;
    private final CREDENTIALSBASETYPE userInfo;
    private final DEVICEINFOTYPE deviceInfo;
    /**
     * The only field that is not checked, so it may be null.
     */
    private final JOBSETTINGSTYPE jobSettings; 
    
    
    public OsaAuthorizeRequest(Authorize request) {
        validate(request);
        this.isAuthorizeEx = false;
        this.mfpJobId = request.getMfpJobId();
        this.userInfo = request.getUserInfo();
        this.deviceInfo = request.getDeviceInfo();
        this.jobSettings = request.getJobSettings();
    }
    
    public OsaAuthorizeRequest(AuthorizeEx request) {
        validate(request);
        this.isAuthorizeEx = true;
        this.mfpJobId = request.getMfpJobId();
        this.userInfo = request.getUserInfo();
        this.deviceInfo = request.getDeviceInfo();
        this.jobSettings = request.getJobSettings();
    }
    
    public boolean isAuthorizeEx() {
        return isAuthorizeEx;
    }

    public MFPJOBIDTYPE getMfpJobId() {
        return mfpJobId;
    }

    public CREDENTIALSBASETYPE getUserInfo() {
        return userInfo;
    }

    public DEVICEINFOTYPE getDeviceInfo() {
        return deviceInfo;
    }

    public JOBSETTINGSTYPE getJobSettings() {
        return jobSettings;
    }

    /**
     * The job, user and job id reads cannot hit null because validation required those fields. Job
     * mode falls back to an empty string when the settings or the mode are missing.
     */
    @Override
    public String toString() {
        ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        builder.append("jobType", getMfpJobId().getJobId().getJobType());
        builder.append("jobMode", (getJobSettings() != null 
                && getJobSettings().getJobMode() != null 
                ? getJobSettings().getJobMode().getSysName() 
                : ""));
        builder.append("accountId", getUserInfo().getAccountId());
        builder.append("jobId", getMfpJobId().getJobId().getUid());
        return builder.toString();
    }

    /**
     * Throws IllegalArgumentException on a null request or any missing part, then checks the
     * nested ids. These checks run before any field is assigned, so a partly built object never
     * exists.
     */
    private void validate(Authorize request) {
        if (request == null 
                || request.getMfpJobId() == null 
                || request.getMfpJobId().getJobId() == null
                || request.getUserInfo() == null 
                || request.getDeviceInfo() == null) {
            throw new IllegalArgumentException("Authorize missing job, device or user info");      
        }
        validate(request.getUserInfo());
        validate(request.getDeviceInfo());
    }
    
    /**
     * Same checks as for Authorize; only the message differs.
     */
    private void validate(AuthorizeEx request) {
        if (request == null 
                || request.getMfpJobId() == null 
                || request.getMfpJobId().getJobId() == null
                || request.getUserInfo() == null 
                || request.getDeviceInfo() == null) {
            throw new IllegalArgumentException("AuthorizeEx missing job, device or user info");
        }
        validate(request.getUserInfo());
        validate(request.getDeviceInfo());
    }
    
    /**
     * A null, empty or whitespace-only account id fails.
     */
    private void validate(CREDENTIALSBASETYPE userInfo) {
        String sharpUserAccountId = userInfo.getAccountId();
        if (StringUtils.isBlank(sharpUserAccountId)) {
            throw new IllegalArgumentException("GetUserInfo missing valid account ID");
        }
    }

    /**
     * The device uuid must be non-blank in the same way.
     */
    private void validate(DEVICEINFOTYPE deviceInfo) {
        String sharpDeviceId = deviceInfo.getUuid();
        if (StringUtils.isBlank(sharpDeviceId)) {
            throw new IllegalArgumentException("GetUserInfo missing valid device ID");
        }
    }
    
}
