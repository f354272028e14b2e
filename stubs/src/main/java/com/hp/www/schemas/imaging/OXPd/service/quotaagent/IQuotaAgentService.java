// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.quotaagent;

import com.hp.www.schemas.imaging.OXPd.domain.job.JobDoneStatus;
import com.hp.www.schemas.imaging.OXPd.domain.security.AuthenticatedUserInfo;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Quota agent a printer asks before and after a job (served by this project).
 */
@WebService(name = "IQuotaAgentService", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/quotaagent")
public interface IQuotaAgentService {

    @WebMethod
    @WebResult(name = "getStartJobPrePromptResultResult")
    StartJobPrePromptResult getStartJobPrePromptResult(@WebParam(name = "quotaContextId") String quotaContextId,
            @WebParam(name = "jobData") JobData jobData,
            @WebParam(name = "languageCode") String languageCode,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    @WebResult(name = "getStartJobPostPromptResultResult")
    StartJobPostPromptResult getStartJobPostPromptResult(@WebParam(name = "quotaContextId") String quotaContextId,
            @WebParam(name = "jobData") JobData jobData,
            @WebParam(name = "languageCode") String languageCode,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    @WebResult(name = "getPostAuthCreditsStringResult")
    GetPostAuthCreditsStringResult getPostAuthCreditsString(@WebParam(name = "authenticatedUserInfo") AuthenticatedUserInfo authenticatedUserInfo,
            @WebParam(name = "languageCode") String languageCode,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    @WebResult(name = "getLimitReachedPostPromptResultResult")
    LimitReachedPostPromptResult getLimitReachedPostPromptResult(@WebParam(name = "quotaContextId") String quotaContextId,
            @WebParam(name = "languageCode") String languageCode,
            @WebParam(name = "serverContextId") String serverContextId);

    @WebMethod
    @WebResult(name = "reconcileResult")
    ReconcileResult reconcile(@WebParam(name = "quotaContextId") String quotaContextId,
            @WebParam(name = "totalJobCost") long totalJobCost,
            @WebParam(name = "totalMonoImpressionCost") long totalMonoImpressionCost,
            @WebParam(name = "totalColorImpressionCost") long totalColorImpressionCost,
            @WebParam(name = "quotaResult") QuotaResult quotaResult,
            @WebParam(name = "jobDoneStatus") JobDoneStatus jobDoneStatus,
            @WebParam(name = "jobDoneStatusReason") String jobDoneStatusReason,
            @WebParam(name = "languageCode") String languageCode,
            @WebParam(name = "serverContextId") String serverContextId);
}
