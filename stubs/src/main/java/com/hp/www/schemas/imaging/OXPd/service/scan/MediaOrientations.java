// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class MediaOrientations {

    protected List<MediaOrientation> mediaOrientation;

    public MediaOrientations() {
    }

    public MediaOrientations(final List<MediaOrientation> mediaOrientation) {
        this.mediaOrientation = mediaOrientation;
    }

    public List<MediaOrientation> getMediaOrientation() {
        if (mediaOrientation == null) {
            mediaOrientation = new ArrayList<>();
        }
        return mediaOrientation;
    }

    @Override
    public String toString() {
        return "MediaOrientations{" + "mediaOrientation=" + mediaOrientation + "}";
    }
}
