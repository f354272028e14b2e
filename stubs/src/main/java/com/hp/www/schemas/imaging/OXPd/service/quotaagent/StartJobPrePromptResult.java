// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.quotaagent;

import com.hp.www.schemas.imaging.OXPd.common.DialogMessage;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class StartJobPrePromptResult {

    protected DialogMessage message;
    protected JobProcessingLimits jobProcessingLimits;
    protected PrePromptAction prePromptAction;

    public StartJobPrePromptResult() {
    }

    public DialogMessage getMessage() {
        return message;
    }

    public void setMessage(final DialogMessage value) {
        this.message = value;
    }

    public JobProcessingLimits getJobProcessingLimits() {
        return jobProcessingLimits;
    }

    public void setJobProcessingLimits(final JobProcessingLimits value) {
        this.jobProcessingLimits = value;
    }

    public PrePromptAction getPrePromptAction() {
        return prePromptAction;
    }

    public void setPrePromptAction(final PrePromptAction value) {
        this.prePromptAction = value;
    }

    @Override
    public String toString() {
        return "StartJobPrePromptResult{" + "message=" + message
                + ", jobProcessingLimits=" + jobProcessingLimits
                + ", prePromptAction=" + prePromptAction + "}";
    }
}
