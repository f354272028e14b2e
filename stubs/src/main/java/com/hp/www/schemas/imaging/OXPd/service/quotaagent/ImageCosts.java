// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.quotaagent;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ImageCosts {

    protected long defaultSimplexImageCost;
    protected long defaultDuplexImageCost;
    protected boolean blankImagesCharged;

    public ImageCosts() {
    }

    public ImageCosts(final long defaultSimplexImageCost, final long defaultDuplexImageCost, final boolean blankImagesCharged) {
        this.defaultSimplexImageCost = defaultSimplexImageCost;
        this.defaultDuplexImageCost = defaultDuplexImageCost;
        this.blankImagesCharged = blankImagesCharged;
    }

    public long getDefaultSimplexImageCost() {
        return defaultSimplexImageCost;
    }

    public void setDefaultSimplexImageCost(final long value) {
        this.defaultSimplexImageCost = value;
    }

    public long getDefaultDuplexImageCost() {
        return defaultDuplexImageCost;
    }

    public void setDefaultDuplexImageCost(final long value) {
        this.defaultDuplexImageCost = value;
    }

    public boolean isBlankImagesCharged() {
        return blankImagesCharged;
    }

    public void setBlankImagesCharged(final boolean value) {
        this.blankImagesCharged = value;
    }

    @Override
    public String toString() {
        return "ImageCosts{" + "defaultSimplexImageCost=" + defaultSimplexImageCost
                + ", defaultDuplexImageCost=" + defaultDuplexImageCost
                + ", blankImagesCharged=" + blankImagesCharged + "}";
    }
}
