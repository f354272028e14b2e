// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import com.hp.www.schemas.imaging.OXPd.domain.media.MediaSizeId;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PrintedSheetSet {

    protected long count;
    protected MediaSizeId mediaSizeId;
    protected Plex plex;
    protected ImpressionClassification frontImpressionClassification;
    protected ImpressionClassification backImpressionClassification;

    public PrintedSheetSet() {
    }

    public PrintedSheetSet(final long count, final MediaSizeId mediaSizeId, final Plex plex, final ImpressionClassification frontImpressionClassification, final ImpressionClassification backImpressionClassification) {
        this.count = count;
        this.mediaSizeId = mediaSizeId;
        this.plex = plex;
        this.frontImpressionClassification = frontImpressionClassification;
        this.backImpressionClassification = backImpressionClassification;
    }

    public long getCount() {
        return count;
    }

    public void setCount(final long value) {
        this.count = value;
    }

    public MediaSizeId getMediaSizeId() {
        return mediaSizeId;
    }

    public void setMediaSizeId(final MediaSizeId value) {
        this.mediaSizeId = value;
    }

    public Plex getPlex() {
        return plex;
    }

    public void setPlex(final Plex value) {
        this.plex = value;
    }

    public ImpressionClassification getFrontImpressionClassification() {
        return frontImpressionClassification;
    }

    public void setFrontImpressionClassification(final ImpressionClassification value) {
        this.frontImpressionClassification = value;
    }

    public ImpressionClassification getBackImpressionClassification() {
        return backImpressionClassification;
    }

    public void setBackImpressionClassification(final ImpressionClassification value) {
        this.backImpressionClassification = value;
    }

    @Override
    public String toString() {
        return "PrintedSheetSet{" + "count=" + count
                + ", mediaSizeId=" + mediaSizeId
                + ", plex=" + plex
                + ", frontImpressionClassification=" + frontImpressionClassification
                + ", backImpressionClassification=" + backImpressionClassification + "}";
    }
}
