// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.quotaagent;

import com.hp.www.schemas.imaging.OXPd.common.DialogMessage;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class StartJobPostPromptResult {

    protected DialogMessage message;
    protected JobProcessingLimits jobProcessingLimits;
    protected PostPromptAction postPromptAction;

    public StartJobPostPromptResult() {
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

    public PostPromptAction getPostPromptAction() {
        return postPromptAction;
    }

    public void setPostPromptAction(final PostPromptAction value) {
        this.postPromptAction = value;
    }

    @Override
    public String toString() {
        return "StartJobPostPromptResult{" + "message=" + message
                + ", jobProcessingLimits=" + jobProcessingLimits
                + ", postPromptAction=" + postPromptAction + "}";
    }
}
