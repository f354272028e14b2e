// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.quotaagent;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ImpressionCosts {

    protected long defaultBlankSimplexSideCost;
    protected long defaultBlankDuplexSideCost;
    protected long defaultMonoSimplexImpressionCost;
    protected long defaultMonoDuplexImpressionCost;
    protected long defaultColorSimplexImpressionCost;
    protected long defaultColorDuplexImpressionCost;

    public ImpressionCosts() {
    }

    public long getDefaultBlankSimplexSideCost() {
        return defaultBlankSimplexSideCost;
    }

    public void setDefaultBlankSimplexSideCost(final long value) {
        this.defaultBlankSimplexSideCost = value;
    }

    public long getDefaultBlankDuplexSideCost() {
        return defaultBlankDuplexSideCost;
    }

    public void setDefaultBlankDuplexSideCost(final long value) {
        this.defaultBlankDuplexSideCost = value;
    }

    public long getDefaultMonoSimplexImpressionCost() {
        return defaultMonoSimplexImpressionCost;
    }

    public void setDefaultMonoSimplexImpressionCost(final long value) {
        this.defaultMonoSimplexImpressionCost = value;
    }

    public long getDefaultMonoDuplexImpressionCost() {
        return defaultMonoDuplexImpressionCost;
    }

    public void setDefaultMonoDuplexImpressionCost(final long value) {
        this.defaultMonoDuplexImpressionCost = value;
    }

    public long getDefaultColorSimplexImpressionCost() {
        return defaultColorSimplexImpressionCost;
    }

    public void setDefaultColorSimplexImpressionCost(final long value) {
        this.defaultColorSimplexImpressionCost = value;
    }

    public long getDefaultColorDuplexImpressionCost() {
        return defaultColorDuplexImpressionCost;
    }

    public void setDefaultColorDuplexImpressionCost(final long value) {
        this.defaultColorDuplexImpressionCost = value;
    }

    @Override
    public String toString() {
        return "ImpressionCosts{" + "defaultBlankSimplexSideCost=" + defaultBlankSimplexSideCost
                + ", defaultBlankDuplexSideCost=" + defaultBlankDuplexSideCost
                + ", defaultMonoSimplexImpressionCost=" + defaultMonoSimplexImpressionCost
                + ", defaultMonoDuplexImpressionCost=" + defaultMonoDuplexImpressionCost
                + ", defaultColorSimplexImpressionCost=" + defaultColorSimplexImpressionCost
                + ", defaultColorDuplexImpressionCost=" + defaultColorDuplexImpressionCost + "}";
    }
}
