/*
 * Mutable result object for a new-job decision. It starts with CONTINUE, no dialog message and no
 * processing limits, and is filled in through setters before being read back through the getters.
 */
package com.brarorex.device.web.hp.jobs;

import com.hp.www.schemas.imaging.OXPd.common.DialogMessage;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.JobProcessingLimits;

/**
 * What {@link HpTransactionManager#newJob} decides for a job starting on a device: the action
 * (CONTINUE unless set otherwise), and optionally a message and the job's limits.
 */
public class HpNewJobResponse {

    /**
     * Defaults to CONTINUE, so a response with nothing set lets the job go ahead.
     */
    private HpPromptAction newJobAction = HpPromptAction.CONTINUE;
    /**
     * Stays null until setMessage is called, so readers must allow for no message.
     */
    private DialogMessage message;
    /**
     * Stays null unless limits are set.
     */
    private JobProcessingLimits jobProcessingLimits;

    public HpPromptAction getNewJobAction() {
        return newJobAction;
    }

    /**
     * Sets the field read by getNewJobAction, despite the different name.
     */
    public void setPromptAction(final HpPromptAction promptAction) {
        this.newJobAction = promptAction;
    }

    public DialogMessage getMessage() {
        return message;
    }

    public void setMessage(final DialogMessage message) {
        this.message = message;
    }

    public JobProcessingLimits getJobProcessingLimits() {
        return jobProcessingLimits;
    }

    public void setJobProcessingLimits(final JobProcessingLimits jobProcessingLimits) {
        this.jobProcessingLimits = jobProcessingLimits;
    }

    @Override
    public String toString() {
        return "HpNewJobResponse{action=" + newJobAction + ", message=" + message + ", limits=" + jobProcessingLimits + "}";
    }
}
