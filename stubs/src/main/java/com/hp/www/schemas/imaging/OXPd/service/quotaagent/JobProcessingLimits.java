// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.quotaagent;

import com.hp.www.schemas.imaging.OXPd.common.DialogMessage;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class JobProcessingLimits {

    protected ImpressionCosts impressionCosts;
    protected ImageCosts imageCosts;
    protected LimitReachedAction limitReachedAction;
    protected DialogMessage limitReachedMessage;
    protected long totalCredits;
    protected long monoImpressionCredits;
    protected long colorImpressionCredits;

    public JobProcessingLimits() {
    }

    public ImpressionCosts getImpressionCosts() {
        return impressionCosts;
    }

    public void setImpressionCosts(final ImpressionCosts value) {
        this.impressionCosts = value;
    }

    public ImageCosts getImageCosts() {
        return imageCosts;
    }

    public void setImageCosts(final ImageCosts value) {
        this.imageCosts = value;
    }

    public LimitReachedAction getLimitReachedAction() {
        return limitReachedAction;
    }

    public void setLimitReachedAction(final LimitReachedAction value) {
        this.limitReachedAction = value;
    }

    public DialogMessage getLimitReachedMessage() {
        return limitReachedMessage;
    }

    public void setLimitReachedMessage(final DialogMessage value) {
        this.limitReachedMessage = value;
    }

    public long getTotalCredits() {
        return totalCredits;
    }

    public void setTotalCredits(final long value) {
        this.totalCredits = value;
    }

    public long getMonoImpressionCredits() {
        return monoImpressionCredits;
    }

    public void setMonoImpressionCredits(final long value) {
        this.monoImpressionCredits = value;
    }

    public long getColorImpressionCredits() {
        return colorImpressionCredits;
    }

    public void setColorImpressionCredits(final long value) {
        this.colorImpressionCredits = value;
    }

    @Override
    public String toString() {
        return "JobProcessingLimits{" + "impressionCosts=" + impressionCosts
                + ", imageCosts=" + imageCosts
                + ", limitReachedAction=" + limitReachedAction
                + ", limitReachedMessage=" + limitReachedMessage
                + ", totalCredits=" + totalCredits
                + ", monoImpressionCredits=" + monoImpressionCredits
                + ", colorImpressionCredits=" + colorImpressionCredits + "}";
    }
}
