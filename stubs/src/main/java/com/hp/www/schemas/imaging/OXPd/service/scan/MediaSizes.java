// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class MediaSizes {

    protected List<MediaSize2> mediaSize2;

    public MediaSizes() {
    }

    public MediaSizes(final List<MediaSize2> mediaSize2) {
        this.mediaSize2 = mediaSize2;
    }

    public List<MediaSize2> getMediaSize2() {
        if (mediaSize2 == null) {
            mediaSize2 = new ArrayList<>();
        }
        return mediaSize2;
    }

    @Override
    public String toString() {
        return "MediaSizes{" + "mediaSize2=" + mediaSize2 + "}";
    }
}
