/*
 * Implements the SOAP quota agent endpoint that devices call back into during a job's life. Every
 * method first decodes the device id from serverContextId using the quota service name, which
 * matches the id built at registration. The two start-job callbacks pass the job to
 * HpTransactionManager.newJob and copy its message, processing limits and action into the reply.
 * The pre-prompt call passes true as the last argument and the post-prompt call passes false.
 * getPostAuthCreditsString reads per-device auth state to report auto-released jobs. The
 * limit-reached and reconcile callbacks only log and return empty results.
 */
package com.brarorex.device.web.hp.quota;

import biz.papercut.pcng.util.Messages;

import com.hp.www.schemas.imaging.OXPd.domain.job.JobDoneStatus;
import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticatedUserInfo;
import com.hp.www.schemas.imaging.OXPd.domain.security.ExtendedUserInfo;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.GetPostAuthCreditsStringResult;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.IQuotaAgentService;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.JobData;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.LimitReachedPostPromptResult;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.QuotaResult;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.ReconcileResult;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.StartJobPostPromptResult;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.StartJobPrePromptResult;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.hp.auth.HpAuthInfo;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.jobs.HpNewJobResponse;
import com.brarorex.device.web.hp.jobs.HpTransactionManager;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.ext.device.JobType;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates this as a bean with both collaborators injected. The JAX-WS annotations bind it
 * to the IQuotaAgentService contract over the SOAP 1.2 HTTP binding.
 */
@Service
@WebService(
    endpointInterface = "com.hp.www.schemas.imaging.OXPd.service.quotaagent.IQuotaAgentService")
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class HpQuotaService implements IQuotaAgentService {

    private static final Logger logger = LoggerFactory.getLogger(HpQuotaService.class);

    /**
     * Must match the name HpQuotaAdminClient puts into the server context id, since every callback
     * passes this name to HpServerContextId.from when decoding.
     */
    static final String QUOTA_SERVICE_NAME = "quota";

    private final HpAuthenticationState authState;

    private final HpTransactionManager transactionManager;

    @Autowired
    public HpQuotaService(final HpAuthenticationState authState,
                          final HpTransactionManager transactionManager) {

        this.authState = authState;
        this.transactionManager = transactionManager;
        logger.debug("HP OXP IQuotaAgentService endpoint initialized");
    }

    @Override
    public StartJobPrePromptResult getStartJobPrePromptResult(final String quotaContextId, final JobData jobData,
                                                              final String languageCode, final String serverContextId) {

        // The device echoes back the server context id from its registered configuration, and the
        // device id is read from it here.
        long deviceId = HpServerContextId.from(serverContextId, QUOTA_SERVICE_NAME).deviceId;

        // A missing user info, authenticated info or user name at any level gives an empty string
        // here. The post-prompt callback falls back to null instead.
        String username = Optional.ofNullable(jobData.getExtendedUserInfo())
            .map(ExtendedUserInfo::getAuthenticatedUserInfo)
            .map(AuthenticatedUserInfo::getUserName)
            .orElse("");

        JobType jobType = transactionManager.jobTypeOf(jobData.getJobCategory());
        logger.debug("getStartJobPrePromptResult on device {} for user {} and job {}, type: {}, source: {}, category: {}",
            deviceId, username, jobData.getJobId(), jobType, jobData.getDataSource(), jobData.getJobCategory());

        // true marks this as the pre-prompt call. The post-prompt callback passes false with
        // otherwise matching arguments.
        HpNewJobResponse newJobResponse = transactionManager.newJob(jobData, languageCode, deviceId, username,
            jobType, jobData.getDataSource(), true);

        StartJobPrePromptResult result = new StartJobPrePromptResult();
        result.setMessage(newJobResponse.getMessage());
        result.setJobProcessingLimits(newJobResponse.getJobProcessingLimits());
        // Only the pre-prompt action is taken from the new job action. The post-prompt variant is
        // read in getStartJobPostPromptResult.
        result.setPrePromptAction(newJobResponse.getNewJobAction().getPrePromptAction());

        logger.debug("StartJobPrePromptResult response jobId: {}, response: {} ", jobData.getJobId(), result);
        return result;
    }

    @Override
    public StartJobPostPromptResult getStartJobPostPromptResult(final String quotaContextId, final JobData jobData,
                                                                final String languageCode, final String serverContextId) {

        long deviceId = HpServerContextId.from(serverContextId, QUOTA_SERVICE_NAME).deviceId;

        // Falls back to null rather than an empty string, so newJob receives null when the device
        // sends no authenticated user name.
        String username = Optional.ofNullable(jobData.getExtendedUserInfo())
            .map(ExtendedUserInfo::getAuthenticatedUserInfo)
            .map(AuthenticatedUserInfo::getUserName)
            .orElse(null);

        JobType jobType = transactionManager.jobTypeOf(jobData.getJobCategory());
        logger.debug("getStartJobPostPromptResult on device {} for user {} and job {}, type: {}, source: {}, category: {}",
            deviceId, username, jobData.getJobId(), jobType, jobData.getDataSource(), jobData.getJobCategory());

        // false marks the post-prompt call to newJob, which otherwise receives the same arguments
        // as the pre-prompt path.
        HpNewJobResponse newJobResponse = transactionManager.newJob(jobData, languageCode, deviceId, username,
            jobType, jobData.getDataSource(), false);

        StartJobPostPromptResult result = new StartJobPostPromptResult();
        result.setMessage(newJobResponse.getMessage());
        result.setJobProcessingLimits(newJobResponse.getJobProcessingLimits());
        result.setPostPromptAction(newJobResponse.getNewJobAction().getPostPromptAction());

        logger.debug("StartJobPostPromptResult response jobId: {}, response: {} ", jobData.getJobId(), result);
        return result;
    }

    @Override
    public GetPostAuthCreditsStringResult getPostAuthCreditsString(final AuthenticatedUserInfo authenticatedUserInfo,
                                                                   final String languageCode, final String serverContextId) {

        long deviceId = HpServerContextId.from(serverContextId, QUOTA_SERVICE_NAME).deviceId;
        // If there is no auth info for the device, the count is zero and the method returns the
        // empty result at the end.
        int jobCount = authState.getAuthInfoPerDevice(deviceId)
                                .map(HpAuthInfo::getAutoReleasedJobCount)
                                .orElse(0);
        logger.debug("{} jobs auto-released on device {}", jobCount, deviceId);

        if (jobCount > 0) {
            // Example: a count of 1 selects the singular key and gives "1 " followed by its
            // localized text. A count of 3 selects the plural key and gives "3 " followed by that
            // text.
            String key = (jobCount == 1)
                ? "device.web.login.auto-released.one"
                : "device.web.login.auto-released";

            // languageCode is turned into a locale through its language tag. The count is prefixed
            // to the looked-up string rather than inserted into it.
            String message = jobCount + " " + Messages.getString(MessagesPackage.class, Locale.forLanguageTag(languageCode),
                key);
            return new GetPostAuthCreditsStringResult(message);
        }

        // The no-argument result is returned whenever nothing was auto-released for this device.
        return new GetPostAuthCreditsStringResult();
    }

    @Override
    public LimitReachedPostPromptResult getLimitReachedPostPromptResult(final String quotaContextId,
                                                                        final String languageCode,
                                                                        final String serverContextId) {

        // The device id is decoded only so it can be logged; the reply carries no data.
        long deviceId = HpServerContextId.from(serverContextId, QUOTA_SERVICE_NAME).deviceId;
        logger.error("getLimitReachedPostPromptResult called on device {} with quotaContextId={}. This is bad.",
            deviceId, quotaContextId);
        return new LimitReachedPostPromptResult();
    }

    @Override
    public ReconcileResult reconcile(final String quotaContextId, final long totalJobCost,
                                     final long totalMonoImpressionCost, final long totalColorImpressionCost,
                                     final QuotaResult quotaResult, final JobDoneStatus jobDoneStatus,
                                     final String jobDoneStatusReason, final String languageCode,
                                     final String serverContextId) {

        // The costs, quota result and done status are only logged, and the reply is an empty
        // ReconcileResult whatever the input. jobDoneStatus has to be non-null, because name() is
        // called on it for the log message.
        long deviceId = HpServerContextId.from(serverContextId, QUOTA_SERVICE_NAME).deviceId;
        logger.debug("reconcile for job result {} on device {} with quotaContextId={}, totalJobCost={}, totalMonoCost={} totalColourCost={}, jobDoneStatue={}, jobDoneStatusReason={}",
            quotaResult, deviceId, quotaContextId, totalJobCost, totalMonoImpressionCost, totalColorImpressionCost,
            jobDoneStatus.name(), jobDoneStatusReason);
        return new ReconcileResult();
    }
}
